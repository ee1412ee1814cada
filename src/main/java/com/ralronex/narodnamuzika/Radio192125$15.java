/*
 * Forwards the stream-info result for one audio item to the owning Radio192125's showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192125$15 implements StreamInfoTask.TrackListener {

    final /* synthetic */ Radio192125 this$0;
    final /* synthetic */ AudioItem val$itemToGet;

    Radio192125$15(Radio192125 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$itemToGet = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.this$0.showTrackInfo(this.val$itemToGet, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reason codes -3 and -1 fall through and keep the returned HTML in lastBadHtml;
        // every other code is ignored.
        switch (reason) {
            default:
                return;
            case -3:
            case -1:
        }
        this.this$0.lastBadHtml = html;
    }
}
