/*
 * Runnable that closes dialog 3, detaches the activity's track-info listener and playback
 * watching, then fills the track-info fields from the track's own title and description, blanks
 * the rest, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallbackTask implements Runnable {
	final Radio192041 radio;
	final AudioItem track;
	
	TrackInfoFallbackTask(Radio192041 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.unregisterTrackInfoListener();
		radio.stopWatchingTrackPlayback();
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.updateAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
