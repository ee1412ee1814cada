/*
 * When a track-info lookup returns for one AudioItem, removes dialog 3, fills Radio192093's
 * track-info fields and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192093$16 implements TrackInfoListener {
    final Radio192093 radio;
    final AudioItem audioItem;

    Radio192093$16(final Radio192093 radio, final AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onInfo(final TrackInfo result) {
        this.radio.removeDialog(3);
        Radio192093.access$5000(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        // Title and description always come from the item; artist, album and year come from the
        // result, or become empty strings when it is null.
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared on every result, since the lookup supplies no value for it.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio192093.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        Radio192093.access$5200(this.radio);
        this.radio.showDialog(2);
    }
}
