/*
 * Fills the activity's track-info fields from a TrackInfo for one item, then removes dialog 3 and
 * shows dialog 2 after prepareTrackInfoDialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192224$16 implements TrackInfoListener {
    final Radio192224 activity;
    final AudioItem item;

    Radio192224$16(Radio192224 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }   // constructor

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoState();

        activity.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, leaving only the item's title and
        // description; the shoutcast field is blank in both cases.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }   // else
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }   // onTrackInfo
}
