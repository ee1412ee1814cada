/*
 * Receives looked-up track info and shows it in dialog 2 after closing dialog 3. Artist, album and
 * year come from the result; title and description come from the item.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Radio192026 radio;

	final AudioItem item;

	TrackInfoReceiver(final Radio192026 p_radio, final AudioItem p_item)
	{
		radio = p_radio;
		item = p_item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo p_trackInfo)
	{
		final Radio192026 radio = this.radio;
		radio.removeDialog(3);
		// Clearing trackInfoTask here and pendingTrackInfoItem below marks the lookup as finished.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;

		// A null result shows blank artist, album and year rather than failing.
		if (p_trackInfo != null)
		{
			radio.trackInfoArtist = p_trackInfo.artist;
			radio.trackInfoAlbum = p_trackInfo.album;
			radio.trackInfoYear = p_trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
		return;
	}
}
