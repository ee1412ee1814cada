/*
 * Shows track info from the item alone: the title and description come from the item, the other
 * fields are emptied, and then views refresh and dialog 3 is replaced by dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192189$17 implements Runnable {
    final Radio192189 radio;
    final AudioItem item;

    Radio192189$17(Radio192189 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the refresh animation stops, the same order the lookup
        // callback uses.
        radio.removeDialog(3);
        radio.stopRefreshAnimation();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription= item.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
    }
}
