/*
 * Stream lookup listener that passes a successful result and its item to the radio's track info
 * display, and on error runs the error runnable.
 */
package com.ralronex.narodnamuzika;

final class TrackListenerCallback implements 
	StreamInfoTask.ResultListener 
{
	final Radio192211 radio;
	
	final AudioItem item;
	
	TrackListenerCallback(Radio192211 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
    }
	
	@Override
	public final void onResult(TrackResult result) 
	{
	    radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) 
	{
	    // The lookup failed: the waiting dialog closes with a toast (the result follows).
	    new Radio192211.TrackInfoErrorRunnable(radio).run();
	    // Only the HTTP and no-status error codes store the returned html in lastErrorHtml, and
	    // any other code leaves it unchanged.
	    switch (errorCode) 
	    {
		    case StreamInfoTask.ERROR_HTTP:
		    case StreamInfoTask.ERROR_NO_STATUS:
		        radio.lastErrorHtml = html;
				break;
	    }
    }
};
