/*
 * Shows track info for one audio item once it arrives: it removes dialog 3, fills the radio's
 * track-info fields, sets showingTrackInfo and shows dialog 2. Title and description always come
 * from the item, and artist, album and year come from the info or are blanked when it is null.
 */
package com.ralronex.narodnamuzika;

final class Radio192085$16 implements TrackInfoListener {
    final Radio192085 radio;
    final AudioItem item;

    Radio192085$16(Radio192085 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        Radio192085.access$5000(radio);
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192085.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192085.access$5200(radio);
        radio.showDialog(2);
    }
}
