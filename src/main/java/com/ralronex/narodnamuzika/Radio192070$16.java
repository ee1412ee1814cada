/*
 * Removes dialog 3, fills the radio's track-info fields from the audio item and any fetched track
 * info, then marks track info as shown and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192070$16 implements TrackInfoCallback
{
    final AudioItem audioItem;
    final Radio192070 radio;

    Radio192070$16(Radio192070 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio192070.access$5000(radio);
        radio.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year become empty strings, so values from a
        // previously shown item don't carry over.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio192070.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192070.access$5200(radio);
        radio.showDialog(2);
    }
}
