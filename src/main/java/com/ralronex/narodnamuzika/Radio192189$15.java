/*
 * Stream-info callback bound to one Radio192189 and AudioItem: a resolved result goes to
 * showTrackInfo, and a load error with code -3 or -1 stores the returned html in lastHtmlSeen.
 */
package com.ralronex.narodnamuzika;

final class Radio192189$15 implements StreamInfoTask.ResultListener {
    final Radio192189 radio;
    final AudioItem item;

    Radio192189$15(Radio192189 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onItemResolved(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String html, int code) {
        // Any other code leaves lastHtmlSeen with its previous value.
        switch (code) {
            case -3:
            case -1:
                radio.lastHtmlSeen = html;
                break;
            default:
                break;
        }
    }
}
