/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and the shoutcast field blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192082$17 implements Runnable
{
	final Radio192082 radio;
	final AudioItem audioItem;

	Radio192082$17(Radio192082 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio192082.access$5000(radio);
		Radio192082.access$5200(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio192082.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
