/*
 * Shows the track info dialog for one audio item without any lookup data. It removes dialog 3,
 * cancels the lookup, sets the title and description from the item and blanks artist, album, year
 * and shoutcast, then formats, refreshes and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192149$17
implements Runnable {
    final com.ralronex.narodnamuzika.Radio192149  activity;
    final com.ralronex.narodnamuzika.AudioItem    item;

    Radio192149$17(Radio192149 radio,
            AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio192149.cancelTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null keep the formatting step working on real strings.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio192149.formatTrackInfo(activity);
        activity.showingTrackInfo = true;
        Radio192149.refreshTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
