/*
 * When track info arrives, closes dialog 3 and fills the radio's track-info fields. The title and
 * description come from the item; artist, album and year come from the info. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192191$16 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio192191.access$5000(radio);
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoDescription =  item.description;
        Radio192191.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192191.access$5200(radio);
        radio.showDialog(2);
    }

    final Radio192191 radio;
    final AudioItem item;

    Radio192191$16(Radio192191 radio2, AudioItem item) {
        radio = radio2;
        this.item = item;
    }
}
