/*
 * Fills the outer screen's track fields from fetched info for one item and shows dialog 2, after
 * closing dialog 3 and the progress dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192195TrackInfoListener implements TrackInfoListener {
    Radio192195TrackInfoListener(Radio192195 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissProgressDialog();
        outer.trackInfoTitle = item.title;

        //trackInfo may be null;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Blank strings stand in when no info arrives, so dialog 2 shows no leftover values
            // from an earlier track.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The dialog UI is updated before showDialog, so it opens with these values.
        outer.updateDialog2Ui();
        outer.showingTrackInfo = true;
        outer.hideProgressIndicator();
        outer.showDialog(2);
    }

    final AudioItem item;
    final Radio192195 outer;
}
