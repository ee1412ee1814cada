/*
 * Shows track info for one audio item. It closes dialog 3 and stops the refresh animation, then
 * copies the item's title and description and the lookup's artist, album and year into the outer
 * fields, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192162$16 implements TrackInfoListener {

    final Radio192162 outer;

    final AudioItem item;

    Radio192162$16(Radio192162 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // A null result blanks these fields, so no values from an earlier track stay on screen.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }
}
