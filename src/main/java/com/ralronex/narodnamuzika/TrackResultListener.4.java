/*
 * Callback for a stream-info task on one audio item: results are passed to the radio together with
 * that item, and some errors keep the returned HTML on the radio.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements StreamInfoTask.ResultListener {
    final Radio192199 radio;
    final AudioItem audioItem;

    TrackResultListener(Radio192199 r, AudioItem ai) {
        radio = r;
        audioItem = ai;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Radio192199.access$2900(radio, audioItem, trackResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            // Codes -3 and -1 fall through to store the HTML in lastBadHtml; every other code is
            // ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
            default:
                return;
        }
    }
}
