/*
 * Listens for one audio item's TrackFinder outcome on behalf of a Radio192208: a result is passed
 * with the item to showTrackInfo, and some error codes leave their text in lastErrorHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192208$15
implements TrackFinder.TrackListener
{
	final AudioItem audioItem;

    Radio192208$15(Radio192208 radio, AudioItem audioitem)
    {
    	super();
    	this.radio = radio;
    	audioItem = audioitem;
    }

	@Override
	public final void onError(String error, int code)
	{
		// only these error codes keep the error text
		switch (code)
		{
    		case -3:
    		case -1:
    			radio.lastErrorHtml = error;
    			break;
    		default:
    			break;
		}
	}

	@Override
	public final void onResult(TrackResult result)
	{
		radio.showTrackInfo(audioItem, result);
	}

    private final Radio192208 radio;
}
