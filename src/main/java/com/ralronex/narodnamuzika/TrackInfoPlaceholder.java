/*
 * Shows the track info dialog without loaded details: it closes dialog 3, stops and hides the
 * refresh control, fills the title and description from the track, clears the other fields,
 * refreshes the views, marks the info as shown and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

/**
 * Sets the views for track info with empty data except the title and description.
 *
 */
final class TrackInfoPlaceholder
implements Runnable {
    final Radio192167 radio;
    final AudioItem track;
    
    TrackInfoPlaceholder(Radio192167 ctx, AudioItem track) {
        this.radio = ctx;
        this.track = track;
    }

    public void run() {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.hideRefreshAction();
        
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
                    
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
