/*
 * Applies a finished track-info lookup for one audio item to the Radio192217 activity: it closes
 * dialog 3, clears the task and pending item, fills the activity's track fields and opens dialog
 * 2. A null result blanks artist, album and year, while the title and description still come from
 * the item and shoutcast and scroll are always reset.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoCallback implements TrackInfoListener {

    final Radio192217 radio;
    final AudioItem item;

    TrackInfoCallback(final Radio192217 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
