/*
 * When track info arrives for an audio item, closes dialog 3, leaves the loading state, fills the
 * Radio192056 track-info fields and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192056$16 implements TrackInfoListener {
    final Radio192056 this$0;
    final AudioItem val$item;

    Radio192056$16(Radio192056 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio192056.dismissLoadingState(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        // Title and description always come from the item; artist, album and year come from the
        // info, or become empty strings when it is null.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;

        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed and the dialog prepared before showDialog, so it opens with the new
        // values.
        Radio192056.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio192056.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
