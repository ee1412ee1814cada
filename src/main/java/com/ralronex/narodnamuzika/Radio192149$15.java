/*
 * Receives a track search for one audio item and hands a result to Radio192149.notifyTrackInfo
 * together with that activity and item. On error codes -3 and -1 it stores the error text in the
 * activity's lastStatusHtml; other codes are dropped.
 */
package com.ralronex.narodnamuzika;

final class Radio192149$15
implements TrackSearch.ResultListener {
    final com.ralronex.narodnamuzika.Radio192149  activity;
    final com.ralronex.narodnamuzika.AudioItem    item;

    Radio192149$15(Radio192149 radio,
            AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult tR) {
        Radio192149.notifyTrackInfo(activity, item, tR);
    }

    @Override
    public final void onError(String errString,
            int errCode) {
        // Only these error codes keep their message for display
        switch (errCode) {
        case -3:
        case -1:
            activity.lastStatusHtml = errString;

        default:
            return;
        }
    }
}
