/*
 * Receives track lookup results for one audio item: error codes -3 and -1 save the returned HTML
 * on the activity, and a result is passed with the item to showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192153$15 implements TrackLookup.TrackListener {

	private final AudioItem item;
	private final Radio192153 radio;

	Radio192153$15(final Radio192153 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String badHtml, final int code) {
		switch (code) {
			case -3:
			case -1:
				this.radio.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(final TrackResult result) {
		this.radio.showTrackInfo(this.item, result);
	}
}
