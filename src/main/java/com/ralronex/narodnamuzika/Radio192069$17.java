/*
 * A runnable that removes dialog 3 and fills the radio's track-info fields with only the item's
 * title and description. It blanks artist, album, year and shoutcast, marks the info as showing
 * and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192069$17 implements Runnable
{
	final Radio192069 radio;

	Radio192069$17(Radio192069 radio, AudioItem item)
	{
		this.radio = radio;
		this.item0 = item;
	}

	final AudioItem item0;

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio192069.access$5000(this.radio);
		Radio192069.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item0.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item0.description;
		Radio192069.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
