/*
 * Receives the outcome of a track fetch for one audio item. Results go to
 * Radio192071.handleTrackResult with the stored radio and item, and errors of type -3 or -1 record
 * the failing URL in radio.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements TrackFetcher.ResultListener {

	final Radio192071 radio;
	final com.ralronex.narodnamuzika.AudioItem item;

	TrackResultListener(Radio192071 radio,
			com.ralronex.narodnamuzika.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Radio192071.handleTrackResult(this.radio, this.item, trackResult);
	}

	@Override
	public final void onError(String badUrl, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			radio.lastBadHtml = badUrl;
			break;

		// Every other error type is ignored.
		default:
			break;

		}

	}
}
