/*
 * Fills Radio192104's track-info fields when metadata for an audio item arrives: title and
 * description come from the item, artist, album and year come from the result or become blanks
 * when it is null, and the Shoutcast field is cleared. The fields are set before saveDefaultPrefs
 * so they are stored; then dialog 3 is removed and dialog 2 shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192104TrackInfoListener implements TrackInfoListener {
    final Radio192104 radio;
    final AudioItem audioItem;

    Radio192104TrackInfoListener(Radio192104 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.updateWakeLock();
        radio.trackInfoTitle = audioItem.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.saveDefaultPrefs();
        radio.showingTrackInfo = true;
        radio.lockOrientation();
        radio.showDialog(2);
    }
}
