/*
 * Receives a TrackInfo result, closes dialog 3, clears trackInfoTask and pendingTrackItem, fills
 * the track-info fields and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192123TrackInfoListener implements TrackInfoListener {
	
	final Radio192123 radio;
	final AudioItem item;
	
	Radio192123TrackInfoListener(Radio192123 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank, while the title and description always
		// come from the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resets the scroll position so the dialog opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
