/*
 * Shows dialog 2 for one audio item with only the item's title and description filled in, clearing
 * artist, album, year and the shoutcast field. It takes the same steps as the track info listener,
 * except that playback state is updated before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192161$17 implements Runnable {
    final Radio192161 this$0;
    final AudioItem val$item;

    Radio192161$17(Radio192161 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio192161.hideRefreshSpinner(this$0);
        Radio192161.updatePlaybackState(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192161.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
