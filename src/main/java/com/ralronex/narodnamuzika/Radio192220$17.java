/*
 * Shows the track-info dialog with only the item's title and description, clearing the other
 * fields the same way the listener does for a null info answer.
 */
package com.ralronex.narodnamuzika;

final class Radio192220$17 implements Runnable {

    final AudioItem item;
    final Radio192220 activity;

	Radio192220$17(final Radio192220 _activity, final AudioItem _item) {
		activity = _activity;
		item = _item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoLoading();
        activity.resetShowingTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
