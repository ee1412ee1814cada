/*
 * Receives the outcome of resolving one AudioItem for a Radio192046. A resolved result is passed
 * with the item to Radio192046.access$2900. For error codes -3 and -1 the returned HTML is kept in
 * the radio's lastBadHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192046$15 implements TrackResolver.ResultListener {
    final AudioItem val$item;
    final Radio192046 radio;

    Radio192046$15(Radio192046 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackResolved(TrackResult result) {
        Radio192046.access$2900(this.radio, this.val$item, result);
    }

    @Override
    public final void onError(String html, int code) {
        switch(code) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                return;
            default:
        }
    }
}
