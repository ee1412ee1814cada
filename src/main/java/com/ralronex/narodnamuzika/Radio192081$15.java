/*
 * Stream-info callback bound to one radio and one audio item. A result is shown through
 * showTrackInfo with that item. An error with code -3 or -1 keeps the error text in lastBadHtml,
 * and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192081$15 implements StreamInfoTask.ResultListener {
	final Radio192081 radio;
	final AudioItem item;

	Radio192081$15(Radio192081 aMusicRadio, AudioItem anItem) {
		super();
		radio = aMusicRadio;
		item = anItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badStuff, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastBadHtml = badStuff;
			break;
		default:
		}
	}
}
