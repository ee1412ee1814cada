/*
 * Passes a stream-info result, together with the stored AudioItem, to the Radio192166 instance for
 * display, and on error codes -3 or -1 stores the response text in its lastBadHtml field.
 */
package com.ralronex.narodnamuzika;

	final class Radio192166$15 implements StreamInfoTask.ResultListener
	{
		final Radio192166 radio;
		final AudioItem item;
		Radio192166$15(Radio192166 target, AudioItem a_item)
		{
			radio = target;
			item  = a_item;
		}

		@Override
		public final void onResult(TrackResult result)
		{
			radio.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String html, int errorId)
		{
			// Keep the response text for these error codes
			switch(errorId)
			{
				case -3:
				case -1:
				{
					radio.lastBadHtml = html;
				}
				// Other error codes are ignored.
				break;
			}

		}
	}
