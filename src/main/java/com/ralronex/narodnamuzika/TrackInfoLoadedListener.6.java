/*
 * Callback that gets looked-up track info, removes dialog 3, and fills the activity's fields with
 * the audio item's title and description plus artist, album and year from the lookup, then
 * refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio192216 radio;
    final AudioItem audioItem;

    TrackInfoLoadedListener(Radio192216 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio192216.resetTrackInfo(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null lookup result still shows the dialog, with blank artist, album and year instead
        // of an error.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is always cleared here, since this path sets no stream text.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio192216.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio192216.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
