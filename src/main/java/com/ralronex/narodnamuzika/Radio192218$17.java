/*
 * Does the same display steps as the TrackInfoListener but with no track info: title and
 * description come from the item, other fields are blanked, then dialog 2 replaces dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192218$17 implements Runnable {

	final Radio192218 radio;
	final AudioItem item;

	Radio192218$17(Radio192218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192218.stopRefreshProgress(radio);
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
		Radio192218.resetTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio192218.updateTrackInfoViews(radio);
		radio.showDialog(2);
	}

}
