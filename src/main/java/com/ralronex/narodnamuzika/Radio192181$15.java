/*
 * Passes a track search result for one item back to the activity. Error codes -3 and -1 store the
 * message in lastBadHtml, and other errors are dropped.
 */
package com.ralronex.narodnamuzika;

final class Radio192181$15 implements TrackSearch.ResultListener {
    final Radio192181 activity;
    final AudioItem item;

    Radio192181$15(Radio192181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        activity.gotTrackResult(item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = msg;
                break;
            default:
                break;
        }
    }
}
