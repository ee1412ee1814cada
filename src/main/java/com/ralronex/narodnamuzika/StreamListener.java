/*
 * Forwards stream info results to Radio192047: a track goes to showTrackInfo, and on error codes
 * -3 or -1 the returned HTML is kept in lastBadHtml; other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class StreamListener implements StreamInfoTask.ResultListener {
    final Radio192047 radio;
    final AudioItem item;
    StreamListener(Radio192047 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onResult(TrackResult track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int errCode) {
        switch (errCode) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }
}
