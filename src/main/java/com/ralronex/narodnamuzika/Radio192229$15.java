/*
 * Forwards a track-info lookup result for one captured audio item to the activity's display
 * routine. On error codes -3 or -1 it keeps the error text in the activity's lastBadHtml field.
 */
package com.ralronex.narodnamuzika;

/**
 * Track info retrieval callback for an audio item.
 */
final class Radio192229$15 implements TrackInfoRetriever.TrackListener {
    final Radio192229 this$0;
    final AudioItem val$ai;

    Radio192229$15(Radio192229 radio1925, AudioItem audioitem) {
        this.this$0 = radio1925;
        this.val$ai = audioitem;
    }

    @Override
    // handle retrieved data
    public final void onResult(TrackResult trackresult) {
        // update UI
        Radio192229.showTrackInfo(this.this$0, this.val$ai, trackresult);
    }

    @Override
    // handle error
    public final void onError(String s, int i) {
        // Only codes -3 and -1 are recorded; any other code leaves lastBadHtml unchanged.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
