/*
 * Fills the track-info fields of Radio192040 from the lookup result for one audio item, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item, while artist,
 * album and year come from the result or become empty strings when it is null; trackInfoShoutcast
 * is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192040$16 implements TrackInfoListener {
    final Radio192040 this$0;
    final AudioItem val$item;
    
    Radio192040$16(final Radio192040 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio192040.access$5000(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Radio192040.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Radio192040.access$5200(this$0);
        this$0.showDialog(2);
    }
}
