/*
 * Fills radio's track-info fields from the loaded info, or blanks artist, album and year when
 * trackInfo is null. The title and description always come from the item. It then refreshes the
 * views and shows dialog 2 in place of dialog 3.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio192210 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio192210 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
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
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Called only after all fields are set, just before the dialog is shown.
		radio.resetTrackInfoLoading();
		radio.showDialog(2);
	}
}
