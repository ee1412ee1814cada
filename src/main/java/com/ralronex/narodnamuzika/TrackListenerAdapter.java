/*
 * Adapter that passes track results on to Radio192216.showTrackInfo with the audio item it was
 * built for, and stores the page text on the activity when the status is -1 or -3.
 */
package com.ralronex.narodnamuzika;

final class TrackListenerAdapter implements StreamInfoTask.TrackListener {
    final Radio192216 radio;
    final AudioItem audioItem;

    TrackListenerAdapter(Radio192216 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Radio192216.showTrackInfo(radio, audioItem, trackResult);
    }

    @Override
    public final void onPageStatus(String html, int status) {
        switch(status) {
            case -1 :
            case -3 :
                // Remember the text returned by a failed lookup
                radio.lastBadHtml=html;
                break;
            // Any other status leaves the stored text as it was.
            default:
        }
    }
}
