/*
 * Fallback that shows dialog 2 for an item with only its title and description. It clears artist,
 * album, year and shoutcast, and calls the 5200 helper before filling the fields, unlike
 * Radio192113$16.
 */
package com.ralronex.narodnamuzika;

final class Radio192113$17 implements Runnable {

    final Radio192113 radio;
    final AudioItem item;

    Radio192113$17(Radio192113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192113.access$5000(radio);
        Radio192113.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192113.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
