/*
 * Shows dialog 2 after removing dialog 3, filled with only the AudioItem's title and description
 * while artist, album, year and shoutcast are cleared. It matches Radio192093$16's null-result
 * path, except that access$5200 runs before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192093$17 implements Runnable {
    final Radio192093 radio;
    final AudioItem audioItem;

    Radio192093$17(final Radio192093 radio, final AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio192093.access$5000(this.radio);
        Radio192093.access$5200(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio192093.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
