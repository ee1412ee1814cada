/*
 * Fills the radio's track-info fields when info arrives for one AudioItem, then shows dialog 2 in
 * place of dialog 3. Title and description always come from the item; artist, album and year come
 * from the info when it is present.
 */
package com.ralronex.narodnamuzika;

final class Radio192215$16 implements TrackInfoListener {
    final Radio192215 radio;
    final AudioItem item;

    Radio192215$16(Radio192215 paramRadio3, AudioItem paramAudioItem) {
        radio = paramRadio3;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio192215.access$5000(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths, because an item's info never provides it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192215.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192215.access$5200(radio);
        radio.showDialog(2);
    }
}
