/*
 * Forwards a stream-info result for the stored item to Radio192131.showTrackInfo. On error status
 * -3 or -1 it records the failing id in lastBadHtml, and it ignores every other status.
 */
package com.ralronex.narodnamuzika;

final class Radio192131$15 implements StreamInfoTask.ResultListener {
    final Radio192131 radio;
    final AudioItem item;

    Radio192131$15(Radio192131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String id, int status) {
        switch (status) {
            case -3:
            case -1:
                this.radio.lastBadHtml = id;
                return;
            default:
                return;
        }
    }
}
