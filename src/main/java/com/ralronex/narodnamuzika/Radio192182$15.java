/*
 * Passes a stream-info result for one AudioItem to Radio192182 through access$2900. On an error
 * with code -3 or -1, it stores the failing URL in the outer object's lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192182$15 implements StreamInfoTask.ResultListener {

	final Radio192182 radio;
	final AudioItem item;

	Radio192182$15(final Radio192182 outer, final AudioItem audioItem) {
	
		this.radio = outer;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final TrackResult result) {

		Radio192182.access$2900(radio, item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		
		// only these error codes remember the failing URL
		switch (code) {

		case -3:
		case -1:
			radio.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
