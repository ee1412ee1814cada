/*
 * Runs the same display sequence as TrackInfoHandler without any lookup data: only the AudioItem's
 * title and description are filled in, and artist, album, year and Shoutcast are blank.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoRunnable implements Runnable {

    final Radio192087 radio;
    final AudioItem item;

    TrackInfoRunnable(final Radio192087 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192087.resetTrackInfoState(radio);
        Radio192087.dismissTrackInfo(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192087.updateTrackInfoViews(radio);
        // The flag is set before showDialog(2), as TrackInfoHandler also does.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
