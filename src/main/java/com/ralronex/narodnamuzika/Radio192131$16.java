/*
 * Closes dialog 3, hides the refresh action and fills Radio192131's track-info fields, then
 * refreshes the views and shows dialog 2. Title and description come from the item; artist, album
 * and year come from info, or are empty strings when info is null. The Shoutcast field is always
 * cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192131$16 implements TrackInfoListener {
    final Radio192131 radio;
    final AudioItem item;

    Radio192131$16(Radio192131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
