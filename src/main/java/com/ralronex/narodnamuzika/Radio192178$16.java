/*
 * Callback that, once track info loads, fills the activity's track-info fields and shows the info
 * dialog; title and description come from the item, and artist, album and year come from the
 * loaded info.
 */
package com.ralronex.narodnamuzika;

// trackInfoCallback implementation
final class Radio192178$16 implements TrackInfoCallback {
	final Radio192178 activity;
	final AudioItem item;

	Radio192178$16(Radio192178 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// close the loading dialog
		activity.removeDialog(3);
		Radio192178.stopRefreshAnimation(activity);

		activity.trackInfoTitle = item.title;

		// A null result blanks artist, album and year rather than leaving values from an earlier
		// track in the fields.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Radio192178.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio192178.prepareTrackInfo(activity);
		// show the track info dialog
		activity.showDialog(2);
	}
}
