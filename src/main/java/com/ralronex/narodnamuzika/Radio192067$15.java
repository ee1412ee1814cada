/*
 * Passes track lookup callbacks for one track on to a Radio192067: a result goes to showTrackInfo,
 * and status -3 or -1 stores its message in trackStatusMessage, while other status codes are
 * ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192067$15 implements TrackLookup.TrackListener {
	final Radio192067 radio;
	final AudioItem track;
	
	Radio192067$15(Radio192067 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Radio192067.showTrackInfo(radio, track, trackResult);
	}

	@Override
	public final void onStatus(String message, int status) {
		switch (status) {
			case -3:
				radio.trackStatusMessage = message;
				break;
			case -1:
				radio.trackStatusMessage = message;
				break;
		}
	}

}
