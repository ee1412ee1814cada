/*
 * Forwards a stream info result and its audio item to the radio's access$2900. On error, only
 * codes -3 and -1 keep the HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class TrackResultHandler
	implements StreamInfoTask.ResultListener
{
	final Radio192027 radio;
	final AudioItem item;

	TrackResultHandler(Radio192027 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		Radio192027.access$2900(this.radio, this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
