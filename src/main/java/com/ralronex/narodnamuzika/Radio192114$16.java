/*
 * Runs when track info for one item arrives. It closes dialog 3, resets the activity's track
 * fields and fills the title and description from the item, then fills artist, album and year from
 * the info.
 */
package com.ralronex.narodnamuzika;

final class Radio192114$16 implements TrackInfoCallback {
    final Radio192114 activity;
    final AudioItem item;

    Radio192114$16(Radio192114 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInformation();
        this.activity.trackInfoTitle = this.item.title;
        // When the info is null the dialog still opens, with the artist, album and year left
        // blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.initTrackInfoEditor();
        this.activity.showingTrackInfo = true;
        this.activity.playFocusChange();
        // Shown only after the editor has been initialised and the flag set, so the dialog opens
        // with the new fields.
        this.activity.showDialog(2);
    }
}
