package com.ralronex.narodnamuzika;

/**
 * Forwards track results to the radio and keeps the HTML from some status callbacks.
 */
final class Radio192104TrackListener implements TrackFetcher.TrackListener {
    final Radio192104 radio;
    final AudioItem audioItem;

    Radio192104TrackListener(Radio192104 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult cr) {
        radio.showTrackInfo(audioItem, cr);
    }

    /**
     * Only codes -3 and -1 store the string; all other codes are ignored.
     */
    @Override
    public final void onStatus(String string, int i) {
        switch (i) {
            case -3:
            case -1:
                radio.lastBad7Html = string;
                break;

            default:
                break;
        }
    }
}
