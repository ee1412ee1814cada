/*
 * Removes dialog 3 and fills the radio's track-info fields from the item's title and description
 * only, leaving artist, album, year and shoutcast empty. It then shows dialog 2, calling
 * access$5200 before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192063$17 implements Runnable {
	final Radio192063 radio;
	final AudioItem item;
	Radio192063$17(Radio192063 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192063.access$5000(radio);
		Radio192063.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192063.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
