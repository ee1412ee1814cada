/*
 * Listens for the result of a stream-info request for one audio item. A track result goes on to
 * showTrackInfo with that item; for error codes -3 and -1 the returned HTML is kept on the
 * activity as lastBadHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192161$15 implements StreamInfoTask.ResultListener {
    final Radio192161 this$0;
    final AudioItem val$item;

    Radio192161$15(Radio192161 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult trackresult) {
        Radio192161.showTrackInfo(this$0, val$item, trackresult);
    }

    @Override
    public final void onError(String html, int code) {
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
