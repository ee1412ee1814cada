/*
 * Closes the progress UI and shows dialog 2 with only the item's title and description, leaving
 * the artist, album, year and shoutcast fields blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192152$17 implements Runnable {
	
	final Radio192152 radio;
	final AudioItem item;

	Radio192152$17(final Radio192152 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshProgress();
		radio.dismissProgressDialog();
		
		// This ends in the same state as the track-info listener given null info, except that the
		// progress dialog is dismissed before the fields are filled.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
