/*
 * Fills the track-info fields of Radio192042 for one audio item and shows dialog 2 after removing
 * dialog 3. Title and description come from the item, artist, album and year from trackInfo, and
 * the shoutcast field is cleared; auto-hide restarts and controls refresh before the dialog opens.
 */
package com.ralronex.narodnamuzika;

final class Radio192042$16 implements TrackInfoListener {
    final Radio192042 radio;
    final AudioItem item;

    Radio192042$16(Radio192042 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.stopAutoHide();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Empty strings keep values from an earlier track from showing when no info was found.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.startAutoHideTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshControls();
        radio.showDialog(2);
    }
}
