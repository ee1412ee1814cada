/*
 * Hands a loaded TrackResult for its item to Radio192228. On error, stores the HTML in
 * radio.lastBadHtml only for codes -3 and -1.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements AudioResultLoader.ResultListener {
	final Radio192228 radio;
	final AudioItem item;
	
	TrackResultListener(Radio192228 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		Radio192228.access$2900(radio, item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		// Any other code leaves lastBadHtml unchanged.
		default:
			break;
		}
	}
}
