/*
 * Shows dialog 2 with only the item's title and URL, the other info fields blanked, after closing
 * dialog 3 and stopping info updates.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoRunnable implements Runnable {
	
	final Radio192205	radio;
	final AudioItem				item;
	
	TrackInfoRunnable(Radio192205 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshSpinner();
		radio.stopInfoUpdates();
		// All fields are set before refreshInfoViews so the views show this item and not stale
		// values.
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoComment = "";
		radio.infoUrl = item.url;
		radio.refreshInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
