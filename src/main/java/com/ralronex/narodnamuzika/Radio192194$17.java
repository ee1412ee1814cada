/*
 * Shows dialog 2 with only the captured item's title and description and blank artist, album, year
 * and shoutcast fields. Unlike the listener path, it saves UI state before setting
 * showingTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192194$17 implements Runnable {
    final Radio192194 this$0;
    final AudioItem val$audioItem;

    Radio192194$17(Radio192194 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.markTrackInfoQueried();
        this$0.saveUIStateIfNeeded();
        this$0.trackInfoTitle = this.val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$audioItem.description;
        this$0.pkgtipSetBriefDescription();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
