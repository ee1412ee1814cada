/*
 * Passes StreamInfoTask outcomes to the activity: a result goes to showTrackInfo for the item.
 */
package com.ralronex.narodnamuzika;

final class TrackResultCallback implements StreamInfoTask.ResultListener
{
	final Radio192026 radio;

	final AudioItem item;

	TrackResultCallback(final Radio192026 p_radio, final AudioItem p_item)
	{
		radio = p_radio;
		item = p_item;
	}

	@Override
	public final void onResult(final TrackResult p_result)
	{
		radio.showTrackInfo(item, p_result);
	}

	@Override
	public final void onError(final String p_html, final int p_errorType)
	{
		// The lookup failed: the waiting dialog closes with a toast (the result follows).
		new TrackInfoErrorRunnable(radio).run();
		switch (p_errorType)
		{
			// Only HTTP and no-status errors keep the returned HTML in lastBadHtml. Other error
			// types leave its previous value in place.
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NO_STATUS:
				final Radio192026 radio = TrackResultCallback.this.radio;
				radio.lastBadHtml = p_html;
				return;
		}
	}
}
