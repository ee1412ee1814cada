/*
 * Handles a finished track-info lookup: closes dialog 3, marks the info as queried, fills the
 * outer trackInfo fields from the result or with empty strings when it is null, takes title and
 * description from the captured item, saves UI state and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192194$16 implements TrackInfoListener {
    final Radio192194 this$0;
    final AudioItem val$audioItem;

    Radio192194$16(Radio192194 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo result) {
        this$0.removeDialog(3);
        this$0.markTrackInfoQueried();
        this$0.trackInfoTitle = this.val$audioItem.title;
        if (result != null) {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$audioItem.description;
        this$0.pkgtipSetBriefDescription();
        this$0.showingTrackInfo = true;
        this$0.saveUIStateIfNeeded();
        this$0.showDialog(2);
    }
}
