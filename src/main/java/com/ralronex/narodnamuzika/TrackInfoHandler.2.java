/*
 * Handles the lookup result for one AudioItem: it removes dialog 3, calls Radio192087's
 * resetTrackInfoState and dismissTrackInfo, fills the radio's trackInfo fields, refreshes the
 * views, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoHandler implements TrackInfoListener {

    final Radio192087 radio;
    final AudioItem item;

    TrackInfoHandler(final Radio192087 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        Radio192087.resetTrackInfoState(radio);
        Radio192087.dismissTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null info still shows the item's title and description, with artist, album and year
        // set to empty strings; Shoutcast is always blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192087.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
