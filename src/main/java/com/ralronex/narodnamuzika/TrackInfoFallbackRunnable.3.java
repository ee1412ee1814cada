/*
 * Fills the radio's track-info fields from the audio item alone, with artist, album, year and
 * Shoutcast text cleared, then removes dialog 3, marks track info as shown and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio192199 radio;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Radio192199 r, AudioItem ai) {
        radio = r;
        audioItem = ai;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192199.access$5000(radio);
        Radio192199.access$5200(radio);
        // Only the title and description come from the audio item; the other fields are set to
        // empty strings so no previous track's values remain.
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio192199.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
