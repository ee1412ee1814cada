/*
 * Fills the screen's track-info fields from the callback result, then shows dialog 2 in place of
 * dialog 3. The item supplies the title and description; the result supplies artist, album and
 * year.
 */
package com.ralronex.narodnamuzika;

final class Radio192072$16 implements TrackInfoCallback {
    final Radio192072 radio;
    final AudioItem item;

    Radio192072$16(final Radio192072 location, final AudioItem audioItem) {
        this.radio = location;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackState();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year empty.
        if(info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackDisplay();
        this.radio.showDialog(2);
    }
}
