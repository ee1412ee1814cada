/*
 * Hands fetch results to Radio192188.showTrackInfo with the stored item; failures only record
 * their URL, in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class TrackLoadListener implements TrackInfoFetcher.TrackListener {
    private final Radio192188 radio;
    private final AudioItem item;

    TrackLoadListener(Radio192188 context, AudioItem item) {
	this.radio = context;
	this.item = item;
    }

    @Override
    public final void onFailure(String url, int errorType) {
	// Only error types -3 and -1 record the URL.
	switch (errorType) {
	case -3:
	case -1:
	    // zapomni go URL-ot shto ne uspeal
	    radio.lastBadHtml = url;
	    break;
	// Any other error type is ignored.
	default:
	}
    }

    @Override
    public final void onResult(TrackResult trackResult) {
	Radio192188.showTrackInfo(radio, item, trackResult);
    }
}
