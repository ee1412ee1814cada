/*
 * Handles a track-info lookup result for one audio item: closes dialog 3, clears the activity's
 * pending task and item, fills its track-info fields from the result and the item, resets
 * scrolling and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class FileInfoCallback implements TrackInfoListener {

	final Radio192196 activity;
	final AudioItem audioItem;

	FileInfoCallback(Radio192196 aActivity, AudioItem aItem) {
		activity = aActivity;
		audioItem = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks artist, album and year so no values from an earlier lookup
			// show.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}

}
