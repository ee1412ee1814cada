/*
 * Fills the owning Radio192125's track info fields for one audio item from the received TrackInfo,
 * then removes dialog 3, hides the refresh action and shows dialog 2. The title and description
 * always come from the audio item; artist, album and year come from the TrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192125$16
implements TrackInfoCallback
{

    final /* synthetic */ Radio192125 this$0;
    final /* synthetic */ AudioItem val$itemToGet;

    Radio192125$16(Radio192125 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$itemToGet = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        // Reset before the fields are filled.
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$itemToGet.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null TrackInfo leaves artist, album and year empty instead of keeping an earlier
            // track's values.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$itemToGet.description;
        // The fields are pushed to the views before showDialog, so the dialog opens showing this
        // item's values.
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
