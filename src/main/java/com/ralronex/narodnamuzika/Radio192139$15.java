/*
 * Receives the outcome of a stream-info lookup for one AudioItem: a result is passed to
 * Radio192139.access$2900 together with the radio and the item, and for error codes -3 and -1 the
 * message is stored in radio.lastBad7Html, while other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192139$15 implements StreamInfoTask.ResultListener {
	final Radio192139 radio;
	final AudioItem item;

	Radio192139$15(Radio192139 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio192139.access$2900(radio, item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch ( errorCode ) {
			case -3 :
			case -1 :
				radio.lastBad7Html = message;
				break;
			default:
				break;
		}
	}
}
