/*
 * Runs the same steps as the TrackInfo listener would for a null info. It removes dialog 3, sets
 * the item's title and description with every other track-info field blank, then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192050$17 implements Runnable
{
	final Radio192050 owner;
	final AudioItem item;
	
	Radio192050$17(Radio192050 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}

}
