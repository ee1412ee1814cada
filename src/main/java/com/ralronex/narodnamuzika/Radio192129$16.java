/*
 * Fills the Radio192129 track-info fields for one AudioItem from looked-up metadata, then redraws
 * them and opens dialog 2 after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192129$16
implements TrackInfoListener {
    final /* synthetic */ Radio192129 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio192129$16(Radio192129 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Old info is cleared before the new fields are set, and refreshTrackInfo runs after them
        // so it shows the new values.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata gives empty artist, album and year, so nothing from the previous track
        // remains.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
