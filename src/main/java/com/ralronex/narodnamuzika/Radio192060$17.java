/*
 * Fills radio's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then shows dialog 2; unlike Radio192060$16, access$5200 is called before the fields
 * are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192060$17 implements Runnable {
	final AudioItem item;
	final Radio192060 radio;


	Radio192060$17(Radio192060 radio, AudioItem shoutcastResult) {
		this.radio = radio;
		item = shoutcastResult;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192060.access$5000(radio);
		Radio192060.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192060.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
