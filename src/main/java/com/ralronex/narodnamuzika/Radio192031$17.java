/*
 * Shows the track info dialog with only what the audio item holds: title and description are
 * copied, and artist, album, year and Shoutcast are blanked.
 */
package com.ralronex.narodnamuzika;

final class Radio192031$17 implements Runnable {
    final Radio192031 activity;
    final AudioItem audioItem;

    @Override
    public final void run() {

        activity.removeDialog(3);
        Radio192031.access$5000(activity);
        // Unlike the TrackInfo listener, this calls access$5200 before the fields are filled
        // rather than after.
        Radio192031.access$5200(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear  = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio192031.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Radio192031$17(Radio192031 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
