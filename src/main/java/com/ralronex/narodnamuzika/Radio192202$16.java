/*
 * Handles arriving track info for the captured AudioItem. It closes dialog 3 and cancels the
 * pending request, then fills album, cover and description from the info, or empty strings when
 * the info is null. Artist and title always come from the item before the view is prepared and
 * dialog 2 is shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192202$16 implements TrackInfoListener {
    final Radio192202 radio;
    final AudioItem item;

    Radio192202$16(final Radio192202 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.infoArtist = item.artist;
        if (info != null) {
            radio.infoAlbum = info.album;
            radio.infoCoverUrl = info.coverUrl;
            radio.infoDescription = info.description;
        } else {
            radio.infoAlbum = "";
            radio.infoCoverUrl = "";
            radio.infoDescription = "";
        }
        radio.infoLyrics = "";
        radio.infoTitle = item.title;
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.preparePlayerView();
        radio.showDialog(2);
    }
}
