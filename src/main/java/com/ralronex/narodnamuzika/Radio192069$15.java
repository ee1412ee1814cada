/*
 * A listener tied to one Radio192069 and one AudioItem: a resolved track goes with the item to
 * Radio192069.access$2900, and error codes -3 and -1 keep the response in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192069$15 implements StreamInfoTask.TrackListener
{
	final Radio192069 radio;

	Radio192069$15(Radio192069 radio, AudioItem item)
	{
		this.radio = radio;
		this.item0 = item;
	}

	final AudioItem item0;

	@Override
	public final void onResolved(StreamTrackInfo trackInfo)
	{
		Radio192069.access$2900(this.radio, this.item0, trackInfo);
	}

	@Override
	public final void onResolveError(String response, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			this.radio.lastBadHtml = response;
			break;
		default:
			break;
		}
	}
}
