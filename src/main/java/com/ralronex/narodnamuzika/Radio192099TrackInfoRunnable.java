/*
 * Runnable that shows track info from the held item alone: it clears artist, album, year and
 * shoutcast, takes title and description from the item, then redraws and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192099TrackInfoRunnable implements Runnable {
	final Radio192099 radio;
	final AudioItem item;

	Radio192099TrackInfoRunnable(Radio192099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		radio.stopTrackInfoUpdates();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
