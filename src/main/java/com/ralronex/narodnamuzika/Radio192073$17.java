/*
 * Shows track info for one item when none was fetched: only its title and description are kept,
 * other fields are emptied, views refresh, and dialog 3 is replaced by dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192073$17 implements Runnable {
	final Radio192073 radio;
	final AudioItem item;
	
	Radio192073$17(Radio192073 radio2, AudioItem item) {
		radio = radio2;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);		
	}

}
