/*
 * Fills the outer screen's track-info fields from a TrackInfo lookup for the captured item, then
 * marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192219$16 implements TrackInfoListener {
    final Radio192219 this$0;
    final AudioItem val$item;

    Radio192219$16(Radio192219 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio192219.access$5000(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192219.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Radio192219.access$5200(this$0);
        this$0.showDialog(2);
    }
}
