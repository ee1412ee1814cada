/*
 * After removing dialog 3, shows dialog 2 for one AudioItem using only the item's title and
 * description, with the other trackInfo fields empty. Unlike Radio192182$16, it calls access$5200
 * before the fields are filled.
 */
package com.ralronex.narodnamuzika;

final class Radio192182$17 implements Runnable {

	final Radio192182 radio;
	final AudioItem item;

	Radio192182$17(final Radio192182 outer, final AudioItem audioItem) {
	
		this.radio = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio192182.access$5000(radio);
		
		Radio192182.access$5200(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192182.access$4800(radio);

		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
