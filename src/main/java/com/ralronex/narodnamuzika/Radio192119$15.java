/*
 * Receives the stream info lookup result for one audio item and passes it, together with that
 * item, to the Radio192119 activity. On error codes -3 and -1 it stores the returned HTML in
 * lastBadHtml.
 */
package com.ralronex.narodnamuzika;

// Inner class: Radio192119$15
final class Radio192119$15 implements StreamInfoTask.ResultListener
{

	final Radio192119 radio;
	/**
	 * The audio item captured when the lookup started, passed back with the result.
	 */
	final AudioItem possiblyTimeChangedAudioItemClone;

	Radio192119$15(Radio192119 activity,
							 AudioItem audioItem)
	{
		radio = activity;
		possiblyTimeChangedAudioItemClone = audioItem;
	}

	@Override
	public final void onResult(TrackResult trackinfo)
	{
	   Radio192119.access$2900(radio, possiblyTimeChangedAudioItemClone, trackinfo);
	}

	@Override
	public final void onError(String html, int i)
	{
		// Codes -2, 0 and any other value are ignored.
		switch (i)
		{
		case -3:
		case -1:
		 	radio.lastBadHtml = html;
		 	break;

		case -2:
		case 0:
		default:
			break;
		}
	}

}
