/*
 * Does the same as the non-null path in Radio192072$16, but with the title and description only.
 * It is a Runnable for posting without a lookup result.
 */
package com.ralronex.narodnamuzika;

final class Radio192072$17 implements Runnable {
    final Radio192072 radio;
    final AudioItem item;

    Radio192072$17(final Radio192072 location, final AudioItem audioItem) {
        this.radio = location;
        this.item = audioItem;
    }

    /**
     * Shows only the item's title and description, with other fields empty.
     */
    @Override
    public final void run() {
        // Track state is cleared before the fields are set, so no earlier track's values remain.
        radio.removeDialog(3);
        radio.clearTrackState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackDisplay();
        radio.showDialog(2);
    }
}
