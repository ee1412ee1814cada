/*
 * Forwards a stream-info result and its audio item to Radio192180.access$2900; on error codes -3
 * or -1 it stores the returned HTML in radio.lastBadHtml and ignores any other code.
 */
package com.ralronex.narodnamuzika;

final class Radio192180$15
	implements StreamInfoTask.ResultListener
{
	final Radio192180 radio;
	final AudioItem audioItem;
	
	Radio192180$15(Radio192180 radio, AudioItem audioItem)
	{
		this.radio = radio;
		
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult trackResult)
	{
		Radio192180.access$2900(radio, audioItem, trackResult);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		
			case -3 :
			case -1 :
				radio.lastBadHtml = html;
		}
	}
}
