/*
 * Shows track info for an item with no metadata available: only title and description come from
 * the item, every other field is set empty, the views are refreshed and dialog 2 replaces dialog
 * 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192138$17 implements Runnable {
	final Radio192138 radio;
	final AudioItem item;

	Radio192138$17(Radio192138 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		// The state is reset before the fields are set here, as in Radio192138$16.
		radio.resetTrackInfoState();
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
