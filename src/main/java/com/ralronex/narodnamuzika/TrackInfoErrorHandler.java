/*
 * Shows dialog 2 for an item whose lookup failed: closes dialog 3, clears the pending task and
 * item, and fills the fields from the item alone with blank artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoErrorHandler implements Runnable {

	final Radio192196 activity;
	final AudioItem audioItem;

	TrackInfoErrorHandler(Radio192196 aActivity, AudioItem aItem) {
		activity = aActivity;
		audioItem = aItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
