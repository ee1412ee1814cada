/*
 * When track info arrives, closes dialog 3, fills the radio's trackInfo fields from the item and
 * the info, marks info as showing and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192173$16 implements TrackInfoListener {

    Radio192173$16(Radio192173 radio192173, AudioItem audioitem) {
        radio = radio192173;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio192173.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192173.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192173.access$5200(radio);
        radio.showDialog(2);
    }

    final Radio192173 radio;
    final AudioItem item;
}
