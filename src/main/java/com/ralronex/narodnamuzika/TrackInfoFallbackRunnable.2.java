/*
 * Shows the track info dialog for an item without any looked-up details: it stops retrieval, takes
 * only the title and description from the item, and empties the other fields and links.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallbackRunnable
	implements Runnable
{

	final Radio192190	owner;
	final AudioItem		item;
	
	TrackInfoFallbackRunnable(final Radio192190 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3: retrieving track info
		owner.removeDialog(3);
		owner.stopTrackInfoRetrieving();
		owner.updateButtons();
		owner.trackInfoTitle = item.title;
		// Blanking these replaces values left from any earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.clearTrackInfoLinks();
		owner.showingTrackInfo = true;
		// Dialog 2: track info
		owner.showDialog(2);
	}
}
