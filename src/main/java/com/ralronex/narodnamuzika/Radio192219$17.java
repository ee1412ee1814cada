/*
 * Shows track info for the captured item without any lookup data: the title and description come
 * from the item, and artist, album, year and shoutcast are cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192219$17 implements Runnable {
    final Radio192219 this$0;
    final AudioItem val$item;

    Radio192219$17(Radio192219 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio192219.access$5000(this$0);
        Radio192219.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192219.access$4800(this$0);
        // showingTrackInfo is set before showDialog(2), the same order the TrackInfo listener path
        // uses.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
