/*
 * Fills the radio's track-info fields from the item and the lookup result, then refreshes the
 * views, marks track info as showing, notifies listeners and swaps dialog 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192189$16 implements TrackInfoListener {
    final Radio192189 radio;
    final AudioItem item;

    Radio192189$16(Radio192189 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
    }
}
