/*
 * Handles parsed track info for one track: closes dialog 3, fills the radio's trackInfo fields and
 * then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192112$16 implements TrackInfoListener {
	final Radio192112 radio;
	final AudioItem track;

	Radio192112$16(Radio192112 radio, AudioItem audioitem) {
		this.radio = radio;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo parseresult) {
		radio.removeDialog(3);
		Radio192112.access$5000(radio);
		radio.trackInfoTitle = track.title;
		// A null result still shows the dialog with artist, album and year blank. Title and
		// description always come from the track, and the Shoutcast field is always cleared.
		if (parseresult != null) {
			radio.trackInfoArtist = parseresult.artist;
			radio.trackInfoAlbum = parseresult.album;
			radio.trackInfoYear = parseresult.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio192112.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192112.access$5200(radio);
		radio.showDialog(2);
	}
}
