/*
 * Shows dialog 2 for an audio item using only its title and description, blanking artist, album,
 * year and Shoutcast; all fields are set before saveDefaultPrefs so the stored values match the
 * dialog, and dialog 3 is removed first.
 */
package com.ralronex.narodnamuzika;

final class Radio192104TrackInfoRunnable implements Runnable {
    final Radio192104 radio;
    final AudioItem audioItem;

    Radio192104TrackInfoRunnable(Radio192104 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.updateWakeLock();
        radio.lockOrientation();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.saveDefaultPrefs();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
