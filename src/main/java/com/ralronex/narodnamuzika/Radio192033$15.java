/*
 * Passes a stream track lookup for one AudioItem to Radio192033: results go to
 * receiveStreamTrackInfo, and on failure only codes -3 and -1 store the HTML in lastBadHtml, while
 * other codes are ignored.
 */
package com.ralronex.narodnamuzika;

/**
 * Receives the result of a stream track info lookup.
 */
final class Radio192033$15 implements StreamInfoTask.TrackListener {
    final Radio192033 owner;
    final AudioItem item;

    Radio192033$15(Radio192033 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        owner.receiveStreamTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
