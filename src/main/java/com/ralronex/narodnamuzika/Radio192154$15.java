/*
 * Lookup callback for a Radio192154: a result goes to accessShowTrackInfo together with the item,
 * and for status codes -3 and -1 the message is stored in lastHtmlStatus; other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192154$15 implements TrackLookup.ResultListener {

	final Radio192154 radio;
	final AudioItem item;
	
	Radio192154$15(
			Radio192154 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackResult result) {
		Radio192154.accessShowTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String message, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				radio.lastHtmlStatus = message;
				break;
			default:
				break;
		}
	}

}
