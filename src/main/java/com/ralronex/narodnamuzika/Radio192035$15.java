/*
 * Passes a successful track lookup for one audio item to the owner's track-info display, and on
 * error codes -3 or -1 keeps the error text on the owner.
 */
package com.ralronex.narodnamuzika;

final class Radio192035$15 implements TrackLookup.ResultListener
{
	final Radio192035 owner;
	final AudioItem item;

	Radio192035$15(Radio192035 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String text, int code)
	{
		switch(code)
		{
		default:
			break;

		case -3:
		case -1:
			owner.lastBadHtml = text;
			return;
		}
	}

}
