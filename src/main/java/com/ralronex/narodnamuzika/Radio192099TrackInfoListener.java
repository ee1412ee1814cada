/*
 * Listener that removes dialog 3, hides the refresh action, fills the radio's trackInfo fields
 * from the held item and the received TrackInfo, redraws the track info, stops further track info
 * updates and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192099TrackInfoListener implements TrackInfoListener {
	final Radio192099 radio;
	final AudioItem item;

	Radio192099TrackInfoListener(Radio192099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		radio.trackInfoTitle = item.title;
		// Take artist, album and year from the track info, if any.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {// Clear artist, album and year
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared whether or not ti is null.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.stopTrackInfoUpdates();
		radio.showDialog(2);
	}

}
