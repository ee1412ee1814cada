/*
 * Fills the activity's track-info fields from one audio item, taking its title and description and
 * blanking artist, album, year and shoutcast text. It then removes dialog 3 and the progress
 * dialog, and calls stopIfNecessary. The fields are set before setupDialogInfoTexts and
 * showDialog(2) read them.
 */
package com.ralronex.narodnamuzika;

final class Radio192083ShowInfoRunnable implements Runnable {
    final Radio192083 radio;
    final AudioItem item;

    Radio192083ShowInfoRunnable(Radio192083 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.stopIfNecessary();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setupDialogInfoTexts();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
