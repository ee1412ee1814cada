/*
 * Shows track info for one audio item without looked-up details: removes dialog 3, clears artist,
 * album, year and shoutcast, takes title and description from the item, restarts auto-hide and
 * opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192042$17 implements Runnable {
    final Radio192042 radio;
    final AudioItem item;

    Radio192042$17(Radio192042 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopAutoHide();
        radio.refreshControls();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.startAutoHideTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
