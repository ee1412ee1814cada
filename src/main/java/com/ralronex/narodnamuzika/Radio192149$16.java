/*
 * Handles a finished track info lookup for one audio item. It removes dialog 3, cancels the
 * lookup, fills the activity's track info fields from the item and the result, then formats them,
 * refreshes the dialog and shows dialog 2. The title and description always come from the item;
 * artist, album and year come from the result.
 */
package com.ralronex.narodnamuzika;

final class Radio192149$16
implements TrackInfoListener {
    final com.ralronex.narodnamuzika.Radio192149  activity;
    final com.ralronex.narodnamuzika.AudioItem    item;

    Radio192149$16(Radio192149 radio,
            AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        activity.removeDialog(3);
        Radio192149.cancelTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            Radio192149 radio = activity;
            String string = "";
            radio.trackInfoArtist = string;
            radio.trackInfoAlbum = string;
            activity.trackInfoYear = string;
        }

        Radio192149 radio = activity;
        String string = "";
        // The shoutcast field is cleared on both paths, so a value left from an earlier stream is
        // not shown.
        radio.trackInfoShoutcast = string;
        activity.trackInfoDescription = item.description;
        Radio192149.formatTrackInfo(activity);
        activity.showingTrackInfo = true;
        Radio192149.refreshTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
