/*
 * Passes a track result, with its track, to the activity's handleTrackResult. On error it keeps
 * the HTML only for flags -3 and -1, and ignores any other flag.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements TrackListener {
	final Radio192041 radio;
	final AudioItem track;
	
	TrackResultListener(Radio192041 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onTrackResult(TrackResult result) {
		radio.handleTrackResult(track, result);
	}
	
	@Override
	public final void onTrackError(String html, int errorFlags) {
		switch (errorFlags) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
