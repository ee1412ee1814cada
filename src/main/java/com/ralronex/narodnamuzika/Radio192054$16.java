/*
 * Fills the activity's track-info fields when details for an AudioItem arrive, after removing
 * dialog 3 and calling access$5000, then shows dialog 2. Title and description come from the item,
 * while artist, album and year come from the TrackInfo, or are blank when it is null. The
 * shoutcast field is always cleared, and access$4800 and access$5200 run before the dialog is
 * shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192054$16 implements TrackInfoListener {
    final Radio192054 activity;
    final AudioItem audioItem;

    Radio192054$16(Radio192054 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio192054.access$5000(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio192054.access$4800(this.activity);
        this.activity.showingTrackInfo = true;
        Radio192054.access$5200(this.activity);
        this.activity.showDialog(2);
    }
}
