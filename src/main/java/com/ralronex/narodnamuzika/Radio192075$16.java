/*
 * Fills the Radio192075 track info fields from the captured item and a TrackInfo that may be null,
 * then swaps the progress dialog for the track info dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192075$16 implements TrackInfoCallback {
    final Radio192075 radio;
    final AudioItem item;

    Radio192075$16(Radio192075 radio, AudioItem item) {
            this.radio = (radio);
            this.item = (item);
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            // 3: stream info progress dialog
            radio.removeDialog(3);
            radio.hideRefreshItem();
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                    radio.trackInfoArtist = trackInfo.artist;
                    radio.trackInfoAlbum = trackInfo.album;
                    radio.trackInfoYear = trackInfo.year;
            } else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
            }
            // The shoutcast field is cleared whatever the lookup returned.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            // Fields and views are set before the dialog is refreshed and shown, so it opens with
            // these values.
            radio.showingTrackInfo = true;
            radio.refreshTrackInfoDialog();
            // 2: track info dialog
            radio.showDialog(2);
    }
}
