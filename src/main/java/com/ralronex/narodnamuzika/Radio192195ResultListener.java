/*
 * Passes a track-info fetch outcome for one item to the outer screen. Results go to onTrackResult,
 * error codes -3 and -1 store their text in lastErrorHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192195ResultListener implements TrackInfoFetcher.ResultListener {
    Radio192195ResultListener(Radio192195 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onError(String result, int code) {
        switch (code) {
            case -3:
            case -1:
                outer.lastErrorHtml = result;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(TrackResult result) {
        outer.onTrackResult(item, result);
    }

    final AudioItem item;
    final Radio192195 outer;
}
