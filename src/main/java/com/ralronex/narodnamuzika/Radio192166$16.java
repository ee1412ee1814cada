/*
 * Fills the track fields of the Radio192166 instance from the stored AudioItem and the received
 * TrackInfo, then removes dialog 3 and shows dialog 2. extractTags runs after all fields are set
 * and before refreshTrackInfo.
 */
package com.ralronex.narodnamuzika;

	final class Radio192166$16 implements TrackInfoListener
	{
		final Radio192166 radio;
		final AudioItem item;
		Radio192166$16(Radio192166 target, AudioItem _item)
		{
			radio = target;
			item  = _item;
		}

		@Override
		public final void onTrackInfo(TrackInfo ti)
		{
			radio.removeDialog(3);
			radio.initTrackInfo();

			radio.trackTitle = item.title;

			if(ti != null)
			{
				radio.trackArtist = ti.artist;
				radio.trackAlbum  = ti.album;
				radio.trackYear   = ti.year;
			}
			else
			{
				radio.trackArtist  = "";
				radio.trackAlbum   = "";
				radio.trackYear    = "";
			}

			radio.trackShoutcast = "";
			radio.trackDescription = item.description;

			radio.extractTags();

			radio.showingTrackInfo = true;
			radio.refreshTrackInfo();
			radio.showDialog(2);
		}

	}
