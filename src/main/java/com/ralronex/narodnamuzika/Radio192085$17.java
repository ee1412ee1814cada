/*
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item with only its title and
 * description. It blanks artist, album, year and the shoutcast field, the same fields the
 * track-info listener blanks when its info is null.
 */
package com.ralronex.narodnamuzika;

final class Radio192085$17 implements Runnable {
    final Radio192085 radio;
    final AudioItem item;

    Radio192085$17(Radio192085 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192085.access$5000(radio);
        Radio192085.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192085.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
