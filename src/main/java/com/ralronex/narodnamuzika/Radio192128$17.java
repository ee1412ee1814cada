/*
 * Shows dialog 2 for one AudioItem using only its title and description. The artist, album, year
 * and shoutcast fields are blanked after dialog 3 closes.
 */
package com.ralronex.narodnamuzika;

final class Radio192128$17 implements Runnable {
	final Radio192128 radio;
	final AudioItem item;

	Radio192128$17(Radio192128 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192128.access$5000(radio);
		Radio192128.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192128.access$4800(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
