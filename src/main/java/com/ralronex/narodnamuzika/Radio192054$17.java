/*
 * Shows the track-info dialog with only the item's title and description. It removes dialog 3,
 * calls access$5000 and access$5200, blanks artist, album, year and shoutcast, and calls
 * access$4800 before setting showingTrackInfo and showing dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192054$17 implements Runnable {
    final AudioItem audioItem;
    final Radio192054 activity;

    Radio192054$17(Radio192054 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio192054.access$5000(this.activity);
        Radio192054.access$5200(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio192054.access$4800(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
