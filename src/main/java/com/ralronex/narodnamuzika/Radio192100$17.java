/*
 * Shows track info for one audio item when no looked-up info is available. Only the item's title
 * and description are filled and the other fields are blanked, then dialog 3 is closed and dialog
 * 2 is opened.
 */
package com.ralronex.narodnamuzika;

final class Radio192100$17 implements Runnable {
    final AudioItem audioItem;

    final Radio192100 activity;

    Radio192100$17(Radio192100 radio192100, AudioItem audioitem) {
        super();
        this.activity = radio192100;
        this.audioItem = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio192100.access$5000(activity);
        // Here this helper runs before the fields are filled, whereas the track-info listener
        // calls it after setting the flag.
        Radio192100.access$5200(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio192100.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
