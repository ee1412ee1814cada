package com.ralronex.narodnamuzika;

final class Radio192083TrackInfoListener implements TrackInfoListener {
    final Radio192083 radio;
    final AudioItem item;

    Radio192083TrackInfoListener(Radio192083 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and ends the pending lookup before the info dialog 2 opens.
        radio.removeDialog(3);
        radio.activeInfoTask = null;
        radio.pendingInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before showDialog reads them; the dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
