/*
 * Fills the radio's track-info fields from an item and its looked-up TrackInfo, then swaps dialog
 * 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoDialogCallback implements TrackInfoListener {
	
	final Radio192205	radio;
	final AudioItem				item;
	
	TrackInfoDialogCallback(Radio192205 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideRefreshSpinner();
		radio.infoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank, so only
		// the title and URL show.
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoAlbum = info.album;
			radio.infoYear = info.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoComment = "";
		radio.infoUrl = item.url;
		radio.refreshInfoViews();
		radio.showingTrackInfo = true;
		radio.stopInfoUpdates();
		radio.showDialog(2);
	}
	
}
