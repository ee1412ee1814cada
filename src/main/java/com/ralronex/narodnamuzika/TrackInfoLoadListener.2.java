/*
 * Receives loaded info for one track and shows it: it closes dialog 3, stops the refresh
 * animation, and takes the title and description from the track and the artist, album and year
 * from the info.
 */
package com.ralronex.narodnamuzika;

/**
 * Hides the loading dialog, sets the track info views when loaded.
 *
 */
final class TrackInfoLoadListener
implements TrackInfoListener {
    final Radio192167 radio;
    final AudioItem track;
    
    TrackInfoLoadListener(Radio192167 ctx, AudioItem track) {
        this.radio = ctx;
        this.track = track;
    }
    
    public void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        
        radio.trackInfoTitle = track.title;
        
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
                    
        radio.updateTrackInfoViews();

        // The flag is set only after the views are filled, just before dialog 2 opens.
        radio.showingTrackInfo = true;
        radio.hideRefreshAction();
        radio.showDialog(2);
    }
}
