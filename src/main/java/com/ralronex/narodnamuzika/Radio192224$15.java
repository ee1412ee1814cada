/*
 * Receives a TrackLookup result for one AudioItem and passes it, with that item, to the activity's
 * showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192224$15 implements TrackLookup.ResultListener {
    final Radio192224 activity;
    final AudioItem item;

    Radio192224$15(Radio192224 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }   // constructor

    @Override public final void onResult(TrackResult result) {
        activity.showTrackInfo(item, result);
    }   // onResult

    @Override
    public final void onError(String exceptionMessage, int errorCode) {
        switch (errorCode) {
            // For error codes -3 and -1 the message is kept in lastBadHtml; any other code is
            // ignored.
            case -3:
            case -1:
                activity.lastBadHtml = exceptionMessage;
                break;
        }   // switch
    }   // onError
}
