/*
 * Receives the stream-info result for one AudioItem and passes it to Radio192043.showTrackInfo; on
 * an error with status -3 or -1 it keeps the returned HTML in the owner's lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192043$15 implements StreamInfoTask.ResultListener
{
	final Radio192043 owner;
	final AudioItem item;

	
	Radio192043$15(Radio192043 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	
	
	@Override
	public final void onResult(TrackResult tResult)
	{
		Radio192043.showTrackInfo(owner, item, tResult);
	}

	
	@Override
	public final void onError(String html, int status)
	{
		switch (status)
		{
		// keep the page that came with these errors
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
				
		default:
			break;
		}
					
	}
}
