/*
 * Shows received track info for an item: removes dialog 3, stops the refresh progress, fills the
 * radio's trackInfo fields from the item and ti, then resets and updates the views and shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192218$16 implements TrackInfoListener {

	final Radio192218 radio;
	final AudioItem item;

	Radio192218$16(Radio192218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);

		Radio192218.stopRefreshProgress(radio);
    	radio.trackInfoTitle = item.title;
    	// A null ti blanks artist, album and year so no values from an earlier track remain.
    	if (ti != null) {
	    	radio.trackInfoArtist = ti.artist;
	    	radio.trackInfoAlbum = ti.album;
	    	radio.trackInfoYear = ti.year;
    	} else {
	    	radio.trackInfoArtist = "";
	    	radio.trackInfoAlbum = "";
	    	radio.trackInfoYear = "";    		
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;

		Radio192218.resetTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio192218.updateTrackInfoViews(radio);
		radio.showDialog(2);
		
	}

}
