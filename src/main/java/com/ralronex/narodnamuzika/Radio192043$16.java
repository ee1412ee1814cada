/*
 * Handles fetched track info for one AudioItem: it closes dialog 3, resets the track state, fills
 * the owner's fields, refreshes the views and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192043$16 implements TrackInfoListener {
	final Radio192043 owner;
	final AudioItem item;

	Radio192043$16(Radio192043 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Radio192043.hideRefreshButton(owner);
		Radio192043.resetTrackInfoState(owner);

		owner.trackInfoTitle = item.title;
		// With no info, the artist, album and year are blanked so that values from an earlier
		// track do not show.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio192043.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
