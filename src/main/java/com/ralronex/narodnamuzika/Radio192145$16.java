/*
 * Track info callback for one item. It closes dialog 3, stops the refresh animation, fills the
 * radio's track info fields from the item and the result, then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192145$16 implements TrackInfoListener {
    final Radio192145 radio;
    final AudioItem item;

    Radio192145$16(Radio192145 radio192145, AudioItem audioItem) {
        this.radio = radio192145;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAnimation();
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so the dialog still shows
        // the item's title and description.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.refreshControls();
        // Shown last, after every field has been set and refreshed.
        this.radio.showDialog(2);
    }
}
