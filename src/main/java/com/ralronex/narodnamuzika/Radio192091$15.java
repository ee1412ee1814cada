/*
 * Callback for a TrackFetcher request about one item: a result goes to the radio's showTrackInfo
 * with that item, and for error codes -3 and -1 the returned html is kept in lastBadHtml; other
 * codes are ignored.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackFetcher.ResultListener;

final class Radio192091$15
	implements ResultListener
{
	final Radio192091 radio;
	final AudioItem item;
	
	Radio192091$15( Radio192091 _radio, AudioItem _item )
	{
		radio = _radio;
		item = _item;
	}
	@Override
	public final void onResult( TrackResult result )
	{
		radio.showTrackInfo( item, result );
	}
	@Override
	public final void onError( String html, int error )
	{
		switch( error )
		{
		// keep the received page for these error codes
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
