package com.ralronex.narodnamuzika;

/**
 * Track info retrieval callback which shows the track info dialog.
 */
final class Radio192229$16 implements TrackInfoCallback {
    final Radio192229 this$0;
    final AudioItem val$ai;

    Radio192229$16(Radio192229 radio1925, AudioItem audioitem) {
        this.this$0 = radio1925;
        this.val$ai = audioitem;
    }

    @Override
    // handle retrieved data and update UI
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 before dialog 2 is shown so both are not open at once.
        this.this$0.removeDialog(3);
        Radio192229.clearTrackInfoState(this.this$0);
        // put basic item values into special holders
        this.this$0.trackInfoTitle = val$ai.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            // put obtained values into display holders
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        }
        else {
            // put empty strings
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here, so a value from an earlier track is not shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$ai.description;
        // update track info screen labels with data gathered
        Radio192229.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Stopped after the view is filled so a pending update cannot overwrite these values.
        Radio192229.stopTrackInfoUpdates(this.this$0);
        // show track info dialog
        this.this$0.showDialog(2);
    }
}
