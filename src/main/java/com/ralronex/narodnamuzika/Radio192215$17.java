/*
 * Runnable that shows the track-info dialog for one AudioItem with no extra info. It closes dialog
 * 3, fills only the title and description from the item, blanks artist, album, year and Shoutcast,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192215$17 implements Runnable {
    final Radio192215 radio;
    final AudioItem item;

    Radio192215$17(Radio192215 paramRadio, AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192215.access$5000(radio);
        Radio192215.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192215.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
