/*
 * Fills the radio's track-info fields from the item and its looked-up TrackInfo, removes dialog 3,
 * hides the spinner, then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192055$16 implements TrackInfoListener {
	final Radio192055 radio;
	
	Radio192055$16(Radio192055 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshSpinner();
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; title and description always come from
		// the item.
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
		radio.showDialog(2);
	}
}
