/*
 * Handles a track-info answer by closing dialog 3 and the loading indicator, filling the
 * activity's track-info fields from the item and the answer, and then showing dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192220$16 implements TrackInfoListener {

    final AudioItem item;
    final Radio192220 activity;

	Radio192220$16(final Radio192220 _activity, final AudioItem _item) {
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.dismissTrackInfoLoading();
		activity.resetShowingTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
