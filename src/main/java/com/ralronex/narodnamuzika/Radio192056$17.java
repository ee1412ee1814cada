/*
 * Shows the track-info dialog for an audio item using only its title and description, with artist,
 * album, year and Shoutcast cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192056$17 implements Runnable {
    final Radio192056 this$0;
    final AudioItem val$item;

    Radio192056$17(Radio192056 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Same steps as the listener in Radio192056$16 when its info is null.
        this$0.removeDialog(3);
        Radio192056.dismissLoadingState(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Radio192056.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio192056.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
