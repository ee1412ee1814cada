/*
 * Shows an audio item's own title and description through the owner's track-info fields: it
 * dismisses the waiting dialog, resets the owner's start time, cancels the scheduled check, blanks
 * the artist, album, year and Shoutcast fields, then marks track info as showing and opens dialog
 * 2.
 */
package com.ralronex.narodnamuzika;

final class FallbackTrackInfoRunnable implements Runnable {

    // Fields ///////////////////////////////////////////////////////////////

    private final Radio192179 owner;

    private final AudioItem item;


    // Constructors /////////////////////////////////////////////////////////

    FallbackTrackInfoRunnable(final Radio192179 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {

            // Dismiss the waiting dialog.
            owner.removeDialog(3);

            owner.resetStartTime();

            owner.cancelScheduledCheck();

            // Populate the fields.

            owner.trackInfoTitle = item.title;

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Visibility is recomputed only after all six fields are assigned, so it sees the
            // blanked values.
            owner.setTrackInfoFieldVisibility();

            owner.showingTrackInfo = true;
            owner.showDialog(2);
    }
}
