/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast blank, replacing dialog 3 with dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192055$17 implements Runnable {
	final Radio192055 radio;
	
	Radio192055$17(Radio192055 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshSpinner();
		// Resets before setting fields.
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
