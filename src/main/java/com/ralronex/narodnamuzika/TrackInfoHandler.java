/*
 * Takes the result of a track info lookup for one audio item and shows it through the radio. The
 * title and description come from the item; artist, album and year come from the TrackInfo, or are
 * empty strings when it is null. Dialog 3 is removed before dialog 2 is shown.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoHandler
	implements TrackInfoListener
{
	final Radio192027 radio;
	final AudioItem item;

	TrackInfoHandler(Radio192027 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio192027.access$5000(this.radio);
		this.radio.trackInfoTitle = item.title;
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio192027.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		Radio192027.access$5200(this.radio);
		this.radio.showDialog(2);
	}
}
