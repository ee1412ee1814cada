/*
 * Listener for a stream-info request on one AudioItem: codes -1 and -3 store the returned string
 * in lastHtml, and other codes are ignored. The final TrackResult goes, with the captured item, to
 * Radio192058.access$2900.
 */
package com.ralronex.narodnamuzika;

final class Radio192058$15 implements StreamInfoTask.ResultListener
{
	final Radio192058 this$0;
	final AudioItem val$audioItem;

	Radio192058$15(Radio192058 radio192058, AudioItem audioitem)
	{
		this$0 = radio192058;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResponse(String s, int i)
	{
		switch (i)
		{
			default:
				break;

			case -1: 
			case -3: 
				this$0.lastHtml = s;
				break;
		}
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Radio192058.access$2900(this$0, val$audioItem, trackresult);
	}
}
