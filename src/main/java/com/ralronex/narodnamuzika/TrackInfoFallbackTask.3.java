/*
 * Runnable that removes dialog 3 and opens track info dialog 2 using only the AudioItem's title
 * and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallbackTask implements Runnable { // fallback
    final Radio192047 radio;
    final AudioItem item;
    TrackInfoFallbackTask(Radio192047 r, AudioItem i) {
        radio = r;
        item = i;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        
        radio.resetTrackInfoFlags();
        // Dismissed before the fields change, so the image update below starts without the album
        // art dialog.
        radio.dismissAlbumArtDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoImage();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
