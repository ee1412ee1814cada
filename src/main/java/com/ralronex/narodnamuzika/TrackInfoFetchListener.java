/*
 * Callback that fills the radio's track-info fields once a lookup returns: the title and
 * description come from the audio item, and artist, album and year come from the result.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFetchListener implements TrackInfoListener {
    final Radio192199 radio;
    final AudioItem audioItem;

    TrackInfoFetchListener(Radio192199 r, AudioItem ai) {
        radio = r;
        audioItem = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio192199.access$5000(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year empty instead of kept
        // from the last track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, since these results do not set it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio192199.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192199.access$5200(radio);
        radio.showDialog(2);
    }
}
