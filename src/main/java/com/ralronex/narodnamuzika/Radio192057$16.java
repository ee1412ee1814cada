/*
 * Replaces dialog 3 with dialog 2, filling the owner's track-info fields from the item and from
 * any track info received.
 */
package com.ralronex.narodnamuzika;

final class Radio192057$16 implements TrackInfoListener {
	private final Radio192057 outer;
	private final AudioItem item;

	Radio192057$16(final Radio192057 owner, final AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideRefreshSpinner();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are set before the views refresh and before dialog 2 opens, so both show this
		// item.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.updatePlaybackControls();
		outer.showDialog(2);
	}
}
