/*
 * Fills Radio192047's track info fields from a lookup result and opens dialog 2 after removing
 * dialog 3; title and description always come from the AudioItem.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio192047 radio;
    final AudioItem item;
    TrackInfoLoadedListener(Radio192047 r, AudioItem i) {
        radio = r;
        item = i;
    }       
    
    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        
        radio.resetTrackInfoFlags();
        radio.trackInfoTitle = item.title;
        // A null track means no match, so artist, album and year become empty strings instead of
        // null.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }        
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoImage();
        radio.showingTrackInfo = true;
        // Unlike the fallback task, the album art dialog is dismissed only after the image has
        // been updated.
        radio.dismissAlbumArtDialog();
        radio.showDialog(2);
    }
}
