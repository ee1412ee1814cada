/*
 * Passes a stream-info result for the captured AudioItem on to Radio192219, and stores the HTML
 * reported with status codes -3 or -1 in lastBadHtml; any other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192219$15 implements StreamInfoTask.ResultListener {
    final Radio192219 this$0;
    final AudioItem val$item;

    Radio192219$15(Radio192219 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio192219.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
