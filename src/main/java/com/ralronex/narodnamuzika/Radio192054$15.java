/*
 * Callback for a StreamInfoTask: a resolved stream is passed with the AudioItem to the activity's
 * access$2900, and error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192054$15 implements StreamInfoTask.TrackListener {
    final Radio192054 activity;
    final AudioItem audioItem;

    Radio192054$15(Radio192054 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamResolved(TrackResult result) {
        Radio192054.access$2900(this.activity, this.audioItem, result);
    }

    @Override
    public final void onResolveError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
            default:
        }
    }
}
