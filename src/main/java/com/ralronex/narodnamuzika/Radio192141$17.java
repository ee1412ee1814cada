/*
 * Shows track info for one track without any looked-up data. It removes dialog 3, takes the title
 * and description from the track, empties artist, album, year and shoutcast, sets showingTrackInfo
 * and shows dialog 2. Unlike the listener version, access$5200 runs before the fields are filled.
 */
package com.ralronex.narodnamuzika;

final class Radio192141$17 implements Runnable {
    final Radio192141 this$0;
    final AudioItem val$track;

    Radio192141$17(Radio192141 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$track = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio192141.access$5000(this.this$0);
        Radio192141.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Radio192141.access$4800(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
