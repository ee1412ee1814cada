/*
 * Passes a track lookup result for one audio item to Radio192092.showTrackInfo; errors with code
 * -1 or -3 keep their message in lastErrorHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements TrackLookup.ResultListener {
	final Radio192092 radio;
	final AudioItem audioItem;

	TrackResultListener(Radio192092 radio192092, AudioItem audioItem) {
		radio = radio192092;
		this.audioItem = audioItem;
	}

	@Override
	public void onResult(TrackResult result) {
		Radio192092.showTrackInfo(this.radio, this.audioItem, result);
	}

	@Override
	public void onError(String message, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			this.radio.lastErrorHtml = message;
			break;
		}
	}
}
