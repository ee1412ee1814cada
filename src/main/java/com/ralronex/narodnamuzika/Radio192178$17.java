/*
 * Fallback that shows the track-info dialog using only the item's title and description, blanking
 * artist, album, year and shoutcast, with the same order of steps as the loaded-info callback.
 */
package com.ralronex.narodnamuzika;

// runnable
final class Radio192178$17 implements Runnable {
	final Radio192178 activity;
	final AudioItem item;

	Radio192178$17(Radio192178 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// close the loading dialog
		activity.removeDialog(3);
		Radio192178.stopRefreshAnimation(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio192178.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio192178.prepareTrackInfo(activity);
		// show the track info dialog
		activity.showDialog(2);
	}
}
