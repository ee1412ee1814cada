/*
 * Passes stream lookup results for one audio item back to the activity. On response error codes -3
 * or -1 it keeps the raw response text in the activity's lastBadHtml, and it ignores every other
 * code.
 */
package com.ralronex.narodnamuzika;

final class Radio192031$15 implements StreamInfoTask.ResultListener {
    final Radio192031 activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Radio192031.access$2900(activity, audioItem, trackResult);
    }

    Radio192031$15(Radio192031 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResponseError(String msgBadResponse, int responseCode) {

        if (responseCode == -3 || responseCode == -1) {
            activity.lastBadHtml = msgBadResponse;
        }
    }
}
