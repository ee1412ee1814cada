/*
 * Fills the radio's track-info fields from the track alone: title and description are set and the
 * other fields are blanked. It then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192118$17 implements Runnable {

    final Radio192118 radio;
    final AudioItem track;

    Radio192118$17(Radio192118 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Radio192118.access$5000(radio);
        // Unlike the metadata handler, access$5200 runs here before the fields are filled.
        Radio192118.access$5200(radio);
        radio.trackInfoTitle = this.track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        Radio192118.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
