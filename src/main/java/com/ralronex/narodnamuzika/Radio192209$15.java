/*
 * Listener for a StreamInfoTask. It stores the status HTML on the given Radio192209 only for codes
 * -1 and -3, and hands each TrackResult, with the AudioItem captured at construction, to
 * showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192209$15 implements StreamInfoTask.ResultListener {
    final Radio192209 this$0;
    final AudioItem audioItem;

    Radio192209$15(Radio192209 radio, AudioItem item) {
        this.this$0 = radio;
        this.audioItem = item;
    }

    @Override
    public final void onStatus(String statusHtml, int code) {
        switch (code) {
        case -1:
        case -3:
            break;
        default:
            return;
        }
        this.this$0.lastStatusHtml = statusHtml;
    }

    @Override
    public final void onResult(TrackResult result) { this.this$0.showTrackInfo(this.audioItem, result); }
}
