/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description.
 * Every other track info field is cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192145$17 implements Runnable {
    final Radio192145 radio;
    final AudioItem item;

    Radio192145$17(Radio192145 radio192145, AudioItem audioItem) {
        this.radio = radio192145;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAnimation();
        // Unlike Radio192145$16, controls are refreshed here before showingTrackInfo is set.
        this.radio.refreshControls();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
