/*
 * Shows the track-info dialog for one AudioItem without looked-up details. It removes dialog 3,
 * takes the title and description from the item, clears the artist, album, year and shoutcast
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192046$17 implements Runnable {
    final  Radio192046 radio;
    final AudioItem val$item;

    Radio192046$17(Radio192046 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192046.access$5000(radio);
        Radio192046.access$5200(radio);
        radio.trackInfoTitle = val$item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio192046.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
