package com.ralronex.narodnamuzika;

final class Radio192176$16 implements TrackInfoListener {
	final Radio192176 outer;
	final AudioItem item;

	Radio192176$16(Radio192176 param, AudioItem item) {
		this.outer = param;
		this.item  = item;
	}


	//-----------------------------------------------------------------
	// TrackInfoListener implementation
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		final Radio192176 outer = this.outer;
		final AudioItem item = this.item;

		// Dismiss and remove the progress dialog
		outer.removeDialog(3);
		// Clear previous track info and other fields
		outer.clearTrackInfo();
		// Set new track info
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// Show the info
		outer.showingTrackInfo = true;
		// Hide track info panel and show the track info dialog
		outer.hideTrackInfoPanel();
		outer.showDialog(2);
	}
}
