/*
 * Runnable that closes dialog 3 and shows dialog 2 for one track, with its title and description
 * and the other info fields blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192112$17 implements Runnable {
	final Radio192112 radio;
	final AudioItem track;

	Radio192112$17(Radio192112 radio, AudioItem audioitem) {
		this.radio = radio;
		track = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192112.access$5000(radio);
		// Here access$5200 runs before the fields are filled, whereas the TrackInfoListener path
		// calls it just before showDialog.
		Radio192112.access$5200(radio);
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio192112.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
