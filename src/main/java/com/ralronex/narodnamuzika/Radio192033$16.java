/*
 * Handles track info for one AudioItem. It removes dialog 3, clears old tokens and fills the
 * owner's track info fields from the item's title and description and the TrackInfo, then
 * refreshes the view and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192033$16 implements TrackInfoListener {
    final Radio192033 owner;
    final AudioItem item;

    Radio192033$16(Radio192033 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.removeTrackInfoTokens();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows dialog 2, with artist, album and year blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.updatePlayPause();
        owner.showDialog(2);
    }
}
