/*
 * Runnable that fills the activity's track-info fields from the audio item alone, blanking artist,
 * album, year and shoutcast, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallback implements Runnable {
    final Radio192216 radio;
    final AudioItem audioItem;

    TrackInfoFallback(Radio192216 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Resetting first means no value from an earlier track is left behind in the fields this
        // runnable does not set.
        Radio192216.resetTrackInfo(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio192216.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio192216.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
