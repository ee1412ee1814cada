/*
 * Receives a track lookup result for one audio item and hands it to the radio; on error codes -1
 * or -3 it stores the failing URL in radio.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192124$15 implements TrackLookup.ResultListener {
	final Radio192124 radio;
	final AudioItem item;

	Radio192124$15(final Radio192124 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.onTrackInfoResult(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
		case -1:
		case -3:
			radio.lastBadHtml = url;
			break;
		}
	}
}
