/*
 * Shows track info for one audio item using only the item's own title and description: it closes
 * dialog 3, clears the task and pending item, blanks artist, album, year and shoutcast, resets the
 * scroll and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedRunnable implements Runnable {

    final Radio192217 radio;
    final AudioItem item;

    TrackInfoLoadedRunnable(final Radio192217 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
