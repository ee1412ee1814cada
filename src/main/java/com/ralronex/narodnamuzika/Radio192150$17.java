/*
 * Runnable that fills the radio's track-info fields from the captured track alone, blanking
 * artist, album, year and shoutcast, then sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192150$17 implements Runnable {
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.endStreamInfoIdle();
        this.radio.restartAutoscroll();
        this.radio.trackInfoTitle = this.track.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.description;
        this.radio.resetStreamInfoTitle();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    /**
     * Stores the radio and track that run later reads; neither is null-checked here.
     */
    Radio192150$17(Radio192150 argument1, AudioItem argument2){
        this.radio = argument1;
        this.track = argument2;
    }

    final Radio192150 radio;
    final AudioItem track;
}
