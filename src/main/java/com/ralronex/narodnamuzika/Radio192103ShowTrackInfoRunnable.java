/*
 * Closes dialog 3, sets the activity's track info fields from the track and opens dialog 2 with
 * them.
 */
package com.ralronex.narodnamuzika;

final class Radio192103ShowTrackInfoRunnable implements Runnable {
	final Radio192103 radio;
	final AudioItem track;
	Radio192103ShowTrackInfoRunnable(Radio192103 _radio, AudioItem _track) {
		radio = _radio;
		track = _track;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192103.access$5000(radio);
		Radio192103.access$5200(radio);
		radio.trackInfoTitle = track.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track are not
		// shown.
		radio.trackInfoArtist = ""; //$NON-NLS-1$
		radio.trackInfoAlbum = ""; //$NON-NLS-1$
		radio.trackInfoYear = ""; //$NON-NLS-1$
		radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		radio.trackInfoDescription = track.description;
		Radio192103.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
