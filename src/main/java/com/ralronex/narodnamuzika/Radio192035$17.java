/*
 * Shows the track-info dialog for an item with no looked-up details: artist, album, year and
 * shoutcast are blanked, and the title and description come from the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192035$17 implements Runnable
{
	final Radio192035 owner;
	final AudioItem item;

	Radio192035$17(Radio192035 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
