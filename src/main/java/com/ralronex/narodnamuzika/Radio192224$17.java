/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blanked, after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192224$17 implements Runnable {
    final Radio192224 activity;
    final AudioItem item;

    Radio192224$17(Radio192224 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }   // constructor

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();

        // Same steps as the null-trackInfo path of Radio192224$16.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }   // run
}
