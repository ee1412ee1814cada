package com.ralronex.narodnamuzika;

// an anonymous class implementing the {@link TrackInfoListener} interface
final class Radio192150$16 implements TrackInfoListener {
    /**
     * Called when track information has been read.
     *
     * @param info Track information, or null if none was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and stream-info idling ended before the fields for dialog 2 are
        // filled.
        this.radio.removeDialog(3);
        this.radio.endStreamInfoIdle();
        this.radio.trackInfoTitle = this.track.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            // With no info found, empty strings are stored so stale values from an earlier track
            // are not shown.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.description;
        this.radio.resetStreamInfoTitle();
        this.radio.showingTrackInfo = true;
        this.radio.restartAutoscroll();
        // Shown only after every field is set, so the dialog never reads a half-updated track.
        this.radio.showDialog(2);
    }

    Radio192150$16(Radio192150 argument1, AudioItem argument2){
        this.radio = argument1;
        this.track = argument2;
    }

    final Radio192150 radio;
    final AudioItem track;
}
