/*
 * Opens track info without a lookup result: removes dialog 3, sets only the AudioItem's title and
 * description on Radio192142, blanks every other field, refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192142$17 implements Runnable {
    private final Radio192142 radio;
    private final AudioItem item;

    Radio192142$17(Radio192142 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoShown();
        radio.showDialog(2);
    }
}
