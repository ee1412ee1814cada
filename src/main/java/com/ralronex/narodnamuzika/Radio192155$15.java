/*
 * Receives a track lookup outcome for one AudioItem: a result goes to radio.showTrackInfo, and for
 * status codes -3 and -1 the error html is kept in radio.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192155$15 implements TrackLookup.ResultListener {
	final Radio192155 radio;
	final AudioItem item;

	Radio192155$15(Radio192155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
