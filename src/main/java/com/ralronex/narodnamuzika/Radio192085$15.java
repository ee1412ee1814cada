/*
 * Callback for a track lookup on one audio item. A track result is handed, together with the item,
 * to Radio192085.access$2900, and a page result stores its HTML in lastBad7Html only for button
 * values -3 and -1.
 */
package com.ralronex.narodnamuzika;

final class Radio192085$15 implements TrackLookup.ResultListener {
    final Radio192085 radio;
    final AudioItem item;

    Radio192085$15(Radio192085 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Radio192085.access$2900(radio, item, trackResult);
    }

    @Override
    public final void onPageResult(String lastBadHtml, int button) {
        switch (button) {
            case -3:
            case -1:
                radio.lastBad7Html = lastBadHtml;
                break;
            default:
                break;
        }
        return;
    }
}
