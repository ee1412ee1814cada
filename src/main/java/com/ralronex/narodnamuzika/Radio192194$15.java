/*
 * Forwards a fetched track for the captured audio item to onMRLoaded on the outer Radio192194; on
 * error code -3 or -1 it stores the message in lastBadHtml and ignores all other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192194$15 implements TrackResultFetcher.ResultListener {
    final Radio192194 this$0;
    final AudioItem val$audioItem;

    Radio192194$15(Radio192194 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackReady(TrackResult trackResult) {
        this$0.onMRLoaded(this.val$audioItem, trackResult);
    }

    @Override
    public final void onTrackError(String errMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = errMessage;
                break;
            default:
                break;
        }
    }
}
