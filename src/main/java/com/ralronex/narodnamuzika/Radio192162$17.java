/*
 * Shows track info when only the audio item itself is known: it closes dialog 3, stops the refresh
 * animation, fills title and description, blanks the other fields and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192162$17 implements Runnable {

    final Radio192162 outer;

    final AudioItem item;

    Radio192162$17(Radio192162 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }
}
