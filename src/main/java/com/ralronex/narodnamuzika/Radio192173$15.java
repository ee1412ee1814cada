/*
 * Relays the outcome of a stream-info lookup for one AudioItem to Radio192173, passing results on
 * through access$2900. On error codes -3 and -1 it keeps the received HTML in lastBadHtml; other
 * codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192173$15 implements StreamInfoTask.TrackListener {

    Radio192173$15(Radio192173 radio192173, AudioItem audioitem) {
        radio = radio192173;
        item = audioitem;
    }

    public final void onTrackResult(TrackResult trackresult) {
        Radio192173.access$2900(radio, item, trackresult);
    }

    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the received text.
        switch (code) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    final Radio192173 radio;
    final AudioItem item;
}
