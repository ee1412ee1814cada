/*
 * Handles a track info result by closing the retrieving dialog, stopping retrieval, and filling
 * the owner's track info fields before showing the track info dialog. The title and description
 * come from the item, while artist, album and year come from the result.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Radio192190	owner;
	final AudioItem 									item;
	
	TrackInfoLoadedListener(final Radio192190 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3: retrieving track info
		owner.removeDialog(3);
		owner.stopTrackInfoRetrieving();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.clearTrackInfoLinks();
		owner.showingTrackInfo = true;
		owner.updateButtons();
		// Dialog 2: track info
		owner.showDialog(2);
	}
}
