/*
 * When track info arrives, this copies the item's title and description and the provided artist,
 * album and year onto the radio, refreshes its views and panel, and replaces dialog 3 with dialog
 * 2.
 */
package com.ralronex.narodnamuzika;

	final class TrackInfoResponseListener implements TrackInfoListener {
		final Radio192037 radio;
		final AudioItem item;
		TrackInfoResponseListener(Radio192037 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo providedTrackInfo) { 
			radio.removeDialog(3);
			Radio192037.hideRefreshProgress(radio);
			radio.trackInfoTitle = item.title;
			if (providedTrackInfo != null) {
				radio.trackInfoArtist = providedTrackInfo.artist;
				radio.trackInfoAlbum = providedTrackInfo.album;
				radio.trackInfoYear = providedTrackInfo.year;
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio192037.refreshTrackInfoViews(radio);
			radio.showingTrackInfo = true;
			Radio192037.updateTrackInfoPanel(radio);
			radio.showDialog(2);
		}
	}
