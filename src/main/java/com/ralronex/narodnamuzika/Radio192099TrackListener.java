/*
 * Gets StreamInfoTask results for one item and passes each success to showTrackInfo; on error
 * types -3 and -1 it stores the message in lastBadHtml, and ignores other errors.
 */
package com.ralronex.narodnamuzika;

final class Radio192099TrackListener implements StreamInfoTask.ResultListener {
	final Radio192099 radio;
	final AudioItem item;

	Radio192099TrackListener(Radio192099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			// Keep the message of the failed request.
			radio.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
