/*
 * Callback that fills the host activity's track-info fields from a TrackDetails result and shows
 * dialog 2 after removing dialog 3. When the result is null, artist, album and year are set to
 * empty strings while the title and description still come from the AudioItem.
 */
package com.ralronex.narodnamuzika;

/**
 * The listener that receives the track's {@link TrackDetails}
 */
final class Radio192111$16 implements TrackDetailsListener {
    final Radio192111 radio;
    private final AudioItem item;

     Radio192111$16(final Radio192111 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
     public final void onTrackDetails(final TrackDetails trackInfo) {
        radio.removeDialog(3);

        Radio192111.access$5000(radio);

        // Show dialog with track info retrieved
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call so a value from an earlier track is never shown.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192111.access$4800(radio);
        // Set before showDialog so the dialog is already flagged as showing.
        radio.showingTrackInfo = true;

        Radio192111.access$5200(radio);

        radio.showDialog(2);
    }
}
