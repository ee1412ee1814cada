/*
 * Receives the track lookup outcome for one audio item: a result goes to Radio192056.showTrackInfo
 * with the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192056$15 implements TrackLookup.TrackListener {
    final Radio192056 this$0;
    final AudioItem val$item;

    Radio192056$15(Radio192056 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Radio192056.showTrackInfo(this$0, this.val$item, result);
    }

    @Override
    public final void onError(String url, int errCode) {
        switch (errCode) {
            // Codes -1 and -3 store the URL in lastBadUrl before falling through to the return;
            // all other codes are ignored.
            case -1:
            case -3:
                this$0.lastBadUrl = url;
            default:
                return;
        }
    }
}
