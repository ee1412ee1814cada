/*
 * Shows the track info dialog for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast, after removing the progress dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192075$17 implements Runnable {
    final Radio192075 radio;
    final AudioItem item;

    Radio192075$17(Radio192075 radio, AudioItem item) {
            this.radio = (radio);
            this.item = (item);
    }

    @Override
    public final void run() {
            // 3: stream info progress dialog
            radio.removeDialog(3);
            radio.hideRefreshItem();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Views are updated before showingTrackInfo is set and the dialog is refreshed, so the
            // dialog shows these values.
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.refreshTrackInfoDialog();
            // 2: track info dialog
            radio.showDialog(2);
    }
}
