/*
 * Receives loaded track details for an audio item and shows them through the owner. It dismisses
 * the waiting dialog, resets the start time, copies the item's title and description plus the
 * artist, album and year from the result, and clears the Shoutcast field. It then recomputes field
 * visibility, cancels the scheduled check and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {

    // Fields ///////////////////////////////////////////////////////////////

    private final Radio192179 owner;

    private final AudioItem item;


    // Constructors /////////////////////////////////////////////////////////

    TrackInfoLoadedListener(final Radio192179 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    // Implementation of TrackInfoListener //////////////////////////////////

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {

        // Dismiss the waiting dialog.
        owner.removeDialog(3);

        owner.resetStartTime();

        // Populate the fields.
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the title and description filled and the
        // other details blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        } else {

            // No track info; leave the details empty.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.setTrackInfoFieldVisibility();

        owner.showingTrackInfo = true;
        owner.cancelScheduledCheck();

        owner.showDialog(2);
    }
}
