/*
 * Hands a track found by a lookup to the owner's track info dialog for the stored item, and stores
 * the URL in the owner for two failure status codes.
 */
package com.ralronex.narodnamuzika;

final class NowPlayingTrackListener
	implements TrackLookup.TrackListener
{
	final Radio192190	owner;
	final AudioItem			item;
	
	NowPlayingTrackListener(final Radio192190 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackFound(final TrackResult track)
	{
		owner.showTrackInfoDialog(item, track);
	}

	@Override
	public final void onStatus(final String url, final int statusCode)
	{
		// Any other status code is ignored and leaves lastBad7Html unchanged.
		switch (statusCode)
		{
			// Remember the URL for these failure codes
			case -3:
			case -1:
				owner.lastBad7Html = url;
				break;
		}
	}
}
