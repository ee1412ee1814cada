/*
 * Shows dialog 2 with only the item's title and description, and every other track-info field
 * empty. The steps match the null-result path of Radio192030$16 but need no TrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192030$17 implements Runnable {
    final Radio192030 radio;
    final AudioItem item;

    Radio192030$17(Radio192030 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
