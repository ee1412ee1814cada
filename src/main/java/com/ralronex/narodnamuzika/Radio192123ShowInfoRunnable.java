/*
 * Fills the Radio192123 track-info fields from the AudioItem alone and opens dialog 2, after
 * closing dialog 3; the fields are reset and then set before the views are refreshed and the
 * dialog is prepared.
 */
package com.ralronex.narodnamuzika;

final class Radio192123ShowInfoRunnable implements Runnable {

	final Radio192123 radio;
	final AudioItem item;
	
	Radio192123ShowInfoRunnable(Radio192123 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with blank artist, album and year.
		radio.removeDialog(3);
    	Radio192123.resetTrackInfoState(radio);
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	// The views read the fields set above, so they must be refreshed after these assignments.
    	Radio192123.refreshTrackInfoViews(radio);
    	radio.showingTrackInfo = true;
    	Radio192123.prepareTrackInfoDialog(radio);
    	radio.showDialog(2);
	}

}
