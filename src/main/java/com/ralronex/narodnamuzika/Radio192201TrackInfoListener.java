/*
 * Fills the owner's track-info fields from the item and the received TrackInfo, refreshes the
 * views and controls, marks the info as showing, and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192201TrackInfoListener implements TrackInfoListener {

	final Radio192201 owner;
	final AudioItem item;

	Radio192201TrackInfoListener(final Radio192201 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();

		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks the artist, album and year, so values from an earlier track are
		// not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}
}
