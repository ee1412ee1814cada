/*
 * Result listener tied to one Radio192145 and one AudioItem. It hands results to showTrackInfo for
 * that item.
 */
package com.ralronex.narodnamuzika;

final class Radio192145$15 implements TrackInfoFetcher.ResultListener {
    final Radio192145 radio;
    final AudioItem item;

    Radio192145$15(Radio192145 radio192145, AudioItem audioItem) {
        this.radio = radio192145;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.radio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 keep the message, in the radio's lastBadHtml. All other types
        // are dropped without any effect.
        switch (errorType) {
            case -3:
            case -1:
                this.radio.lastBadHtml = errorMessage;
                return;
            case -2:
            default:
                return;
        }
    }
}
