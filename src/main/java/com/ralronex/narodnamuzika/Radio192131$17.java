package com.ralronex.narodnamuzika;

final class Radio192131$17 implements Runnable {
    final Radio192131 radio;
    final AudioItem item;

    Radio192131$17(Radio192131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description, used when no extra
     * details are fetched.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
