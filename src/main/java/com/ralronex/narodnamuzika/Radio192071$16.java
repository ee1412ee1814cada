/*
 * Fills the radio's track info fields once info for one audio item arrives, then shows the track
 * info dialog. Dialog 3 is removed and old info reset first, then the fields are set, and only
 * then are the texts initialised and dialog 2 shown. Title and description come from the item,
 * while artist, album and year come from the info, or are blank when it is null.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Radio192071 radio;
    final com.ralronex.narodnamuzika.AudioItem item;

    TrackInfoLoadedListener(Radio192071 radio, com.ralronex.narodnamuzika.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio192071.resetTrackInfo(radio);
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
        // Shoutcast text is cleared whether or not info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192071.resetSelectedTrack(radio);
        radio.showingTrackInfo = true;
        Radio192071.initTrackInfoTexts(radio);
        radio.showDialog(2);
    }
}
