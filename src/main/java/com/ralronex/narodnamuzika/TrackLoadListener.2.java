/*
 * Forwards a fetched TrackResult to radio.showTrackInfo together with its item. On error, only
 * codes -1 and -3 keep the returned html in radio.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class TrackLoadListener implements TrackResultFetcher.ResultListener {
	final Radio192078 radio;
    final AudioItem item;

	TrackLoadListener(Radio192078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case -1:
			case -3:
				radio.lastBadHtml = html;
				break;
			// Other codes leave lastBadHtml unchanged, so it still holds the html from any earlier
			// -1 or -3 error.
			default:
				break;
		}
	}
}
