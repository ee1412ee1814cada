/*
 * Takes the same steps as the TrackInfoCallback path but never has track details. It shows only
 * the item's title and description, with artist, album, year and shoutcast empty.
 */
package com.ralronex.narodnamuzika;

final class Radio192125$17 implements Runnable {

    final /* synthetic */ Radio192125 this$0;
    final /* synthetic */ AudioItem val$itemToGet;

    Radio192125$17(Radio192125 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$itemToGet = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        // Cleared first, so nothing from an earlier track stays visible.
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$itemToGet.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$itemToGet.description;
        this.this$0.updateTrackInfoFields();
        // Set before showDialog, so the owner sees track info as showing when the dialog opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
