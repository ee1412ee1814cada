/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast set empty.
 */
package com.ralronex.narodnamuzika;

final class Radio192129$17
implements Runnable {
    final /* synthetic */ Radio192129 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio192129$17(Radio192129 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Called after every field is set so the display shows this item's values before dialog 2
        // opens.
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
