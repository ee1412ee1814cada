/*
 * Passes a stream-info lookup result for one AudioItem to the radio's showTrackInfo. On an error
 * whose reason is -3 or -1 it keeps the returned HTML in lastBadHtml and ignores every other
 * reason.
 */
package com.ralronex.narodnamuzika;

final class Radio192109$15 implements StreamInfoTask.ResultListener {
	final Radio192109 radio;

	final AudioItem item;

	Radio192109$15(Radio192109 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
