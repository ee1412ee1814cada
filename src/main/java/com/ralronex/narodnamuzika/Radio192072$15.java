/*
 * Receives a track lookup for one AudioItem and passes the result to the screen's showTrackInfo.
 * For statuses -3 and -1 it stores the returned HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192072$15 implements TrackLookup.TrackListener {
    final Radio192072 radio;
    final AudioItem item;

    Radio192072$15(final Radio192072 context, final AudioItem item) {
        this.radio = context;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(final String html, final int status) {
        // Any other status is ignored, and lastBadHtml keeps its old value.
        switch(status) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
