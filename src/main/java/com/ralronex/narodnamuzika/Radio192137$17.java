/*
 * Shows the item's own title and description without any looked-up data: it removes dialog 3,
 * empties artist, album, year and shoutcast, sets showingTrackInfo, then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192137ShowInfoRunnable implements Runnable {
	final Radio192137 radio;
	final AudioItem item;
	Radio192137ShowInfoRunnable(Radio192137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192137.access$5000(radio);
		Radio192137.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192137.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
