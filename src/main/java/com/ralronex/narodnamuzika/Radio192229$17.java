package com.ralronex.narodnamuzika;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio192229$17 implements Runnable {
    final Radio192229 this$0;
    final AudioItem val$ai;

    Radio192229$17(Radio192229 radio1925, AudioItem audioitem) {
        this.this$0 = radio1925;
        this.val$ai = audioitem;
    }

    @Override
    public final void run() {
        // Same sequence as the successful callback, but with no retrieved data.
        this.this$0.removeDialog(3);
        Radio192229.clearTrackInfoState(this.this$0);
        // Stopped before the fields are cleared so an update cannot refill them.
        Radio192229.stopTrackInfoUpdates(this.this$0);
        // put basic item values into special holders
        this.this$0.trackInfoTitle = val$ai.title;
        // put empty strings into fields, which characterize audio track
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$ai.description;
        // update track info screen labels already without data
        Radio192229.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        // show track info dialog anyway
        this.this$0.showDialog(2);
    }
}
