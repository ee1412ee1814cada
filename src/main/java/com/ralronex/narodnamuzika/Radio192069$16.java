/*
 * When track info arrives, it removes dialog 3 and fills the radio's trackInfo fields from the
 * item's title and description and from trackInfo. Artist, album and year become empty strings if
 * trackInfo is null, and it then marks the info as showing and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192069$16 implements TrackInfoListener
{
	final Radio192069 radio;

	Radio192069$16(Radio192069 radio, AudioItem item)
	{
		this.radio = radio;
		this.item0 = item;
	}

	final AudioItem item0;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		Radio192069.access$5000(this.radio);
		this.radio.trackInfoTitle = this.item0.title;
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item0.description;
		Radio192069.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		Radio192069.access$5200(this.radio);
		this.radio.showDialog(2);
	}
}
