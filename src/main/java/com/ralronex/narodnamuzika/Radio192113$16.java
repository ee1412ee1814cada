/*
 * Handles track info for one item: it removes dialog 3 and fills the radio's trackInfo fields from
 * the item and the received info. It then sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192113$16 implements TrackInfoListener {

    final Radio192113 radio;
    final AudioItem item;

    Radio192113$16(Radio192113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio192113.access$5000(radio);

        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio192113.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192113.access$5200(radio);
        radio.showDialog(2);
    }
}
