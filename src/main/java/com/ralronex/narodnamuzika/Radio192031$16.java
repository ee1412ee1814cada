/*
 * When lookup finishes, removes dialog 3, fills the activity's track info fields and then shows
 * dialog 2. Title and description always come from the audio item. Artist, album and year come
 * from the TrackInfo, or are blanked when it is null, and the Shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192031$16 implements TrackInfoListener {
    final Radio192031 activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(3);
        Radio192031.access$5000(activity);
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear  = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear  = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        Radio192031.access$4800(activity);
        activity.showingTrackInfo = true;
        Radio192031.access$5200(activity);
        activity.showDialog(2);
    }

    Radio192031$16(Radio192031 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
