/*
 * Opens the track info dialog for one item when there is no lookup data to show. It closes dialog
 * 3 and resets the fields, then takes the title and description from the item and leaves the rest
 * blank. Unlike the callback path, it calls playFocusChange before filling the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192114$17 implements Runnable {
    final Radio192114 activity;
    final AudioItem item;

    Radio192114$17(Radio192114 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInformation();
        this.activity.playFocusChange();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.initTrackInfoEditor();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
