/*
 * Passes a resolved track result for one audio item to the radio, and on error may record the
 * details on the radio.
 */
package com.ralronex.narodnamuzika;

final class Radio192082$15 implements TrackResolver.ResultListener
{
	final Radio192082 radio;
	final AudioItem audioItem;

	Radio192082$15(Radio192082 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onResult(TrackResult trackResult)
	{
		Radio192082.access$2900(radio, audioItem, trackResult);
	}

	@Override
	public final void onError(String errorDetails, int trackType)
	{
		// Only trackType -3 and -1 store the details in lastBadHtml; -2 and any other value leave
		// it unchanged.
		switch (trackType)
		{
			case -3:
			case -1:
				radio.lastBadHtml = errorDetails;
				break;

			case -2:
				break;
		}
	}
}
