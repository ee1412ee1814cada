/*
 * A Runnable that shows dialog 2 using only the item's title and description, after removing
 * dialog 3 and the refresh action.
 */
package com.ralronex.narodnamuzika;

final class Radio192201ShowInfoRunnable implements Runnable {

	final Radio192201 owner;
	final AudioItem item;

	Radio192201ShowInfoRunnable(final Radio192201 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();

		owner.updateControls();
		owner.trackInfoTitle = item.title;
		// The other fields are blanked so that values from an earlier track do not show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
