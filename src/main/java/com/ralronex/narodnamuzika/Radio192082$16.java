/*
 * Fills the radio's track-info fields for one audio item and shows dialog 2 after removing dialog
 * 3. Title and description always come from the audio item; artist, album and year come from the
 * lookup, or are blank when it returned null.
 */
package com.ralronex.narodnamuzika;

final class Radio192082$16 implements TrackInfoListener
{
	final Radio192082 radio;
	final AudioItem audioItem;

	Radio192082$16(Radio192082 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio192082.access$5000(radio);
		radio.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio192082.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192082.access$5200(radio);
		radio.showDialog(2);
	}
}
