/*
 * Handles loaded track info for one AudioItem: closes dialog 3, fills the activity's trackInfo
 * fields from the item and the info, marks track info as showing, then opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192068$16 implements TrackInfoListener {
    final Radio192068 radio;

    final AudioItem item;

    Radio192068$16(Radio192068 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);

        Radio192068.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank. Title and description come from the
        // item either way.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio192068.access$4800(radio);

        radio.showingTrackInfo = true;

        Radio192068.access$5200(radio);
        radio.showDialog(2);
    }
}
