/*
 * Receives the looked-up info for one track, clears the activity's pending lookup, stores title,
 * artist, album, year and description in its fields and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192103TrackInfoListener implements TrackInfoListener {
	final Radio192103 radio;
	final AudioItem track;
	Radio192103TrackInfoListener(Radio192103 _radio, AudioItem _track) {
		radio = _radio;
		track = _track;
	}
	@Override
	public final void onTrackInfo(TrackInfo _trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = track.title;
		if (_trackInfo != null) {
			radio.trackInfoArtist = _trackInfo.artist;
			radio.trackInfoAlbum = _trackInfo.album;
			radio.trackInfoYear = _trackInfo.year;
		} else {
			radio.trackInfoArtist = ""; //$NON-NLS-1$
			radio.trackInfoAlbum = ""; //$NON-NLS-1$
			radio.trackInfoYear = ""; //$NON-NLS-1$
		}
		radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
