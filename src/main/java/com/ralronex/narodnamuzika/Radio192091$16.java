/*
 * Track-info callback for one item that removes dialog 3, stops refresh progress and refills the
 * radio's fields. Title and description come from the item; artist, album and year come from the
 * result, or are empty when it is null. Shoutcast is always empty, and dialog 2 is shown at the
 * end.
 */
package com.ralronex.narodnamuzika;

final class Radio192091$16
	implements TrackInfoListener
{
	final Radio192091 radio;
	final AudioItem item;
	
	Radio192091$16( Radio192091 _radio, AudioItem _item )
	{
		radio = _radio;
		item = _item;
	}
	@Override
	public final void onTrackInfo( TrackInfo result )
	{
		radio.removeDialog( 3 );
		radio.stopRefreshProgress();
		
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if( result != null )
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// the fields are set before refreshing so the refresh shows the new values.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog( 2 );
	}
}
