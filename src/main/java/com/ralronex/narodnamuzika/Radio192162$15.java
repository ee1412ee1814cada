/*
 * Forwards a stream-info result for one audio item to its Radio192162: results are shown through
 * showTrackInfo, while for error codes -3 and -1 the error text is kept in lastTrackHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192162$15 implements StreamInfoTask.ResultListener {

    final Radio192162 outer;

    final AudioItem item;

    Radio192162$15(Radio192162 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored.
        switch (i) {
            default:
                break;

            case -3:
            case -1:
                outer.lastTrackHtml = s;
                break;
        }
    }
}
