/*
 * When track info arrives, closes dialog 3, stops the progress refresh, and fills the screen's
 * track-info fields from the item and the info. It then refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192152$16 implements TrackInfoListener {
	
	final Radio192152 radio;
	final AudioItem item;

	Radio192152$16(final Radio192152 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopRefreshProgress();

		radio.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared, because this path has no stream metadata to show.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.dismissProgressDialog();
		radio.showDialog(2);
	}
}
