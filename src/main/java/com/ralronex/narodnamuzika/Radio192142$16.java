/*
 * When track info arrives, removes dialog 3, fills Radio192142's track info fields from the
 * AudioItem and the TrackInfo, then refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192142$16 implements TrackInfoListener {
    private final Radio192142 radio;
    private final AudioItem item;

    Radio192142$16(Radio192142 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and year left blank.
        if(ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            // No track info: clear the previous values
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // The flag is set after the views are refreshed, before listeners are notified and dialog
        // 2 is shown.
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoShown();
        radio.showDialog(2);
    }
}
