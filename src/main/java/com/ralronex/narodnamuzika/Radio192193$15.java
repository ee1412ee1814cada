/*
 * Handles a stream lookup result for one AudioItem, forwarding success to Radio192193.access$2900.
 */
package com.ralronex.narodnamuzika;

final class Radio192193$15 implements StreamInfoTask.ResultListener {
	final Radio192193 this$0;
	final AudioItem aval$item;

	Radio192193$15(Radio192193 radio, AudioItem item)
	{
		this$0 = radio;
		aval$item = item;
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -1 and -3 reach the line storing html in lastBadHtml; -2 and all others
		// return.
		switch (code)
		{
		case -2:
		default:
			return;
		case -1:
		case -3:
		}

		this.this$0.lastBadHtml = html;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		Radio192193.access$2900(this.this$0, this.aval$item, result);
	}
}
