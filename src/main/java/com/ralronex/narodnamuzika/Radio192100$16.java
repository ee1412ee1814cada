/*
 * Fills the activity's track-info fields for one audio item and shows it in dialog 2 after closing
 * dialog 3. The title and description always come from the item. Artist, album and year come from
 * the looked-up info, and the shoutcast field is always blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192100$16 implements TrackInfoListener {
    final AudioItem audioItem;

    final Radio192100 activity;

    Radio192100$16(Radio192100 radio192100, AudioItem audioitem) {
        super();
        this.activity = radio192100;
        this.audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Radio192100.access$5000(activity);
        activity.trackInfoTitle = audioItem.title;
        // Null info means the lookup found nothing, so artist, album and year are blanked instead
        // of keeping values from an earlier item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio192100.access$4800(activity);
        // The flag is set before dialog 2 is shown, and the activity helper runs in between.
        activity.showingTrackInfo = true;
        Radio192100.access$5200(activity);
        activity.showDialog(2);
    }
}
