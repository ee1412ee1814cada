/*
 * Shows the track info dialog for one audio item without fetched info. It removes dialog 3 and
 * resets old info, then sets title and description from the item and blanks artist, album, year
 * and shoutcast before showing dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio192071 radio;
    final com.ralronex.narodnamuzika.AudioItem item;

    ShowTrackInfoRunnable(Radio192071 radio, com.ralronex.narodnamuzika.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192071.resetTrackInfo(radio);
        // Unlike the info listener, this initialises the texts before the fields are assigned.
        Radio192071.initTrackInfoTexts(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192071.resetSelectedTrack(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
