/*
 * Passes a track lookup result for one AudioItem to Radio192030.showTrackInfo. On error codes -3
 * or -1 it keeps the error HTML in lastBadHtml and ignores every other code.
 */
package com.ralronex.narodnamuzika;

final class Radio192030$15 implements StreamInfoTask.ResultListener {
    final Radio192030 radio;
    final AudioItem item;

    Radio192030$15(Radio192030 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorHtml, int review) {
        switch (review) {
            case -3:
            case -1:
                radio.lastBadHtml = errorHtml;
                break;
        }
    }
}
