/*
 * Passes a stream-info task's outcome to the stored radio: a result is shown with the stored item,
 * and error types -1 and -3 keep their HTML.
 */
package com.ralronex.narodnamuzika;

final class Radio192094$15
	implements StreamInfoTask.ResultListener
{
	Radio192094$15( Radio192094 radio192094, AudioItem audioItem )
	{
		super();
		radio = radio192094;
		item = audioItem;
	}

	@Override
	public final void onError( String html, int type )
	{
		switch ( type )
		{
		case -1:
		case -3:
			// This case falls through to default, which only returns, so any other error type is
			// ignored.
			radio.lastBadHtml = html;

		default:
			return;
		}
	}
	
	@Override
	public final void onResult( TrackResult trackResult )
	{
		radio.showTrackInfo( item, trackResult );
	}

	final Radio192094 radio;
	final AudioItem item;
}
