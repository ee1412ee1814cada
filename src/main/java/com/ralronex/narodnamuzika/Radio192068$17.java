/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast left blank, then opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192068$17 implements Runnable {
    final Radio192068 radio;

    final AudioItem item;

    Radio192068$17(Radio192068 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio192068.access$5000(radio);
        // Unlike the listener in Radio192068$16, this calls access$5200 before the fields are set.
        Radio192068.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio192068.access$4800(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
