/*
 * A callback that fills the radio's track-info fields from a lookup result and opens dialog 2.
 * With a null result, artist, album and year are blanked, so only the item's title and description
 * show; doPause is called after the dialog is prepared.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoListener implements TrackInfoCallback {

	final Radio192136 radio;
	final AudioItem item;
	
	TrackInfoListener(Radio192136 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideCurrentTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
    	} else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.prepareTrackInfoDialog();
    	radio.showingTrackInfo = true;
    	radio.doPause();
    	radio.showDialog(2);
	}
}
