/*
 * Runnable that shows the track dialog from the stored AudioItem alone, setting the same
 * Radio192166 fields and making the same calls in the same order as Radio192166$16.
 */
package com.ralronex.narodnamuzika;

	final class Radio192166$17 implements Runnable
	{
		final Radio192166 radio;
		final AudioItem item;
		Radio192166$17(Radio192166 target, AudioItem _item)
		{
			radio = target;
			item  = _item;
		}

		@Override
		public final void run() {
			// Same as the TrackInfo callback with no info.
			radio.removeDialog(3);
			radio.initTrackInfo();

			radio.trackTitle = item.title;

			radio.trackArtist  = "";
			radio.trackAlbum   = "";
			radio.trackYear    = "";

			radio.trackShoutcast = "";
			radio.trackDescription = item.description;

			// Runs only after the title and description are in place.
			radio.extractTags();

			radio.showingTrackInfo = true;
			radio.refreshTrackInfo();
			radio.showDialog(2);
		}
	}
