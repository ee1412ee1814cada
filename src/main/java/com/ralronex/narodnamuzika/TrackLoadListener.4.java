/*
 * Passes the result of a track fetch for one audio item back to the owner: a result goes to
 * setTrack together with the item, while an error only records the returned page in lastBadHtml
 * for codes -3 and -1.
 */
package com.ralronex.narodnamuzika;

final class TrackLoadListener implements TrackResultFetcher.ResultListener {

    // Fields ///////////////////////////////////////////////////////////////

    final AudioItem item;

    final Radio192179 owner;


    // Constructors /////////////////////////////////////////////////////////

    TrackLoadListener(final Radio192179 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    // Implementation of ResultListener /////////////////////////////////////

    @Override
    public final void onResult(final TrackResult result) {
        owner.setTrack(item, result);
    }


    @Override
    public final void onError(final String html, final int errorCode) {
        // Any other code is dropped, and lastBadHtml keeps its earlier value.
        switch (errorCode) {
        case -3:
        case -1:
            // Keep the page that could not be used.
            owner.lastBadHtml = html;
            break;
        default:
            // Do nothing.
            break;
        }
    }
}
