/*
 * Shows the track-info dialog for an item without looked-up data, taking the same steps as the
 * track-info callback given null, so artist, album, year and the shoutcast field stay empty.
 */
package com.ralronex.narodnamuzika;

	final class TrackInfoFallbackRunnable implements Runnable 
	{
		final Radio192037 radio;
		final AudioItem item;
		TrackInfoFallbackRunnable(Radio192037 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void run() {
			radio.removeDialog(3);
			Radio192037.hideRefreshProgress(radio);									    	
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio192037.refreshTrackInfoViews(radio);
			radio.showingTrackInfo = true;
			Radio192037.updateTrackInfoPanel(radio);
			radio.showDialog(2); 
		}
	}
