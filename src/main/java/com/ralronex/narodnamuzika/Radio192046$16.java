/*
 * Fills the track-info fields of a Radio192046 once info for one AudioItem is ready, removing
 * dialog 3 first and showing dialog 2 last. Title and description always come from the item, and
 * the shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192046$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final  Radio192046 radio;

    Radio192046$16(Radio192046 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        radio.removeDialog(3);
        Radio192046.access$5000(radio);
        radio.trackInfoTitle = val$item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio192046.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192046.access$5200(radio);
        radio.showDialog(2);
    }
}
