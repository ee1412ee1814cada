/*
 * Callback that fills the radio's track-info fields from the AudioItem title and description plus
 * any looked-up artist, album and year, then swaps dialog 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio192126 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio192126 rad, AudioItem it) {
		radio = rad;
		item = it;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearReloadingTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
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
		radio.updateTrackImage();
		radio.showingTrackInfo = true;
		radio.enableNotificationIcon();
		radio.showDialog(2);
	}
}
