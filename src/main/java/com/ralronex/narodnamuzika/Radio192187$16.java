/*
 * Fills the radio's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192187$16 implements TrackInfoListener
{
	final Radio192187 radio;
	final AudioItem item;

	Radio192187$16( final Radio192187 radio, final AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		radio.removeDialog( 3 );
		Radio192187.access$5000( radio );
		radio.trackInfoTitle = item.title;

		// A null TrackInfo still shows the dialog with artist, album and year blanked; the title
		// and description always come from the item.
		if ( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192187.access$4800( radio );
		radio.showingTrackInfo = true;
		Radio192187.access$5200( radio );

		radio.showDialog( 2 );
	}
}
