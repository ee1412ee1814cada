/*
 * Shows track info built only from the audio item: its title and description, with artist, album,
 * year and shoutcast left empty. It removes dialog 3 and calls the radio's helpers, then marks
 * track info as showing before it shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallbackRunnable
	implements Runnable
{
	final Radio192027 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio192027 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio192027.access$5000(this.radio);
		Radio192027.access$5200(this.radio);
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio192027.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
