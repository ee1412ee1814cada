/*
 * Shows track info for one AudioItem: it removes dialog 3 and the progress indicator, fills the
 * radio's track-info fields, marks info as showing, and shows dialog 2. Title and description
 * always come from the item, while artist, album and year come from the looked-up trackInfo.
 */
package com.ralronex.narodnamuzika;

	final class Radio192164$16 implements TrackInfoListener {
		final Radio192164 radio;
		final AudioItem item;
		
		Radio192164$16(Radio192164 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
	
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.hideProgress();
			radio.trackInfoTitle = item.title;
			// A null trackInfo blanks artist, album and year, so values left over from an earlier
			// track are not shown.
			if(trackInfo != null) {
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
			radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}
