/*
 * Fills the radio's track-info fields with only the item's title and description, blanking artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192139$17 implements Runnable {
	final Radio192139 radio;
	final AudioItem item;

	Radio192139$17(Radio192139 radio, AudioItem audiofile) {
		this.radio = radio;
		this.item = audiofile;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192139.access$5000(radio);
		Radio192139.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192139.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
