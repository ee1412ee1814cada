/*
 * Fills the Radio192141 track-info fields for one track when lookup data arrives, after removing
 * dialog 3, and then shows dialog 2. Title and description come from the track. Artist, album and
 * year come from trackInfo, or are empty strings when it is null. The shoutcast field is always
 * cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192141$16 implements TrackInfoListener {
    final Radio192141 this$0;
    final AudioItem val$track;

    Radio192141$16(Radio192141 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio192141.access$5000(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Radio192141.access$4800(this.this$0);
        // Set before showDialog, so the flag is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        Radio192141.access$5200(this.this$0);
        this.this$0.showDialog(2);
    }
}
