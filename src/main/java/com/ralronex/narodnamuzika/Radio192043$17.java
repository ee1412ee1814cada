/*
 * Shows the track dialog for one AudioItem with only its title and description, blanking the
 * artist, album, year and shoutcast fields before refreshing the views and opening dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192043$17 implements Runnable {
	final Radio192043 owner;
	final AudioItem item;

	Radio192043$17(Radio192043 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio192043.hideRefreshButton(owner);

		Radio192043.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio192043.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
