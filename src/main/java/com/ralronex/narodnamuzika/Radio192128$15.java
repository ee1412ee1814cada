/*
 * Receives stream-info results for one AudioItem and forwards each result to its Radio192128. For
 * error codes -3 and -1, it keeps the returned HTML on the radio.
 */
package com.ralronex.narodnamuzika;

final class Radio192128$15 implements StreamInfoTask.TrackListener {
	final Radio192128 radio;
	final AudioItem item;

	Radio192128$15(Radio192128 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio192128.access$2900(radio, item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
