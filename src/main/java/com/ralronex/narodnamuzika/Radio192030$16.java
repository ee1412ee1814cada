/*
 * Fills Radio192030's track-info fields for one AudioItem and shows dialog 2. It first removes
 * dialog 3, hides the refresh progress and clears the old state; the title and description come
 * from the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192030$16 implements TrackInfoListener {
    final Radio192030 radio;
    final AudioItem item;

    Radio192030$16(Radio192030 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
