/*
 * Receives the result of a track fetch for one AudioItem on behalf of Radio192093. A result is
 * passed with the item to Radio192093.access$2900. On error, only codes -3 and -1 keep the message
 * in lastErrorHtml, and every other code is dropped silently.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackResultFetcher.ResultListener;

final class Radio192093$15 implements ResultListener {
    final Radio192093 radio;
    final AudioItem audioItem;

    Radio192093$15(final Radio192093 radio, final AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onSuccess(TrackResult result) {
        Radio192093.access$2900(this.radio, this.audioItem, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastErrorHtml = errorMessage;
                return;
            case -2:
                return;
            default:
                return;
        }
    }
}
