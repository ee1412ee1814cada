/*
 * Passes a track request's result for the captured AudioItem to the radio's onTrackResult. On
 * error it stores the message in lastError only for codes -3 and -1 and ignores other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192202$15 implements TrackRequest.ResultListener {
    final Radio192202 radio;
    final AudioItem item;

    Radio192202$15(final Radio192202 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.radio.onTrackResult(this.item, result);
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
        case -3:
        case -1:
            this.radio.lastError = error;
            break;
        default:
            break;
        }
    }
}
