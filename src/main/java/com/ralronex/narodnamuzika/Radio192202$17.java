/*
 * Ends a track-info lookup without a result. Like the listener path, it closes dialog 3, cancels
 * the request and shows dialog 2, but only artist and title are taken from the item and the other
 * info fields are emptied.
 */
package com.ralronex.narodnamuzika;

final class Radio192202$17 implements Runnable {
    final Radio192202 radio;
    final AudioItem item;

    Radio192202$17(final Radio192202 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        // Here the player view is prepared before the info fields are filled, whereas the listener
        // prepares it after.
        radio.preparePlayerView();
        radio.infoArtist = item.artist;
        radio.infoAlbum = "";
        radio.infoCoverUrl = "";
        radio.infoDescription = "";
        radio.infoLyrics = "";
        radio.infoTitle = item.title;
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
