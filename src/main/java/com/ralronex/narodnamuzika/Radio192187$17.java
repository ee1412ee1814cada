/*
 * Runnable that removes dialog 3, fills the radio's track-info fields with only the item's title
 * and description, clears artist, album, year and shoutcast, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192187$17 implements Runnable
{
	final Radio192187 radio;
	final AudioItem item;

	Radio192187$17( final Radio192187 radio, final AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Radio192187.access$5000( radio );
		Radio192187.access$5200( radio );
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192187.access$4800( radio );
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
