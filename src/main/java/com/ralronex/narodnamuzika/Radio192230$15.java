/*
 * Passes a fetched track result to the outer screen's showTrackInfo for this item, and keeps the
 * error text for two codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192230$15 implements TrackFetcher.TrackListener
{
	final Radio192230 outer;

	final AudioItem item;
	
	Radio192230$15(Radio192230 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackResult trackResult)
	{
		outer.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Only codes -3 and -1 store the text; other codes are ignored.
		case -3: 
		case -1:
			outer.lastBadHtml = s;
			break;
		}
	}
}
