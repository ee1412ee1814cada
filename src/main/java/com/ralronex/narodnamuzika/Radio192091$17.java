/*
 * Shows an item's track info using only its title and description, with artist, album, year and
 * shoutcast left empty. It first removes dialog 3 and stops refresh progress, and shows dialog 2
 * last.
 */
package com.ralronex.narodnamuzika;

final class Radio192091$17
	implements java.lang.Runnable
{
	final Radio192091 radio;
	final AudioItem item;
	
	Radio192091$17( Radio192091 _radio, AudioItem _item )
	{
		radio = _radio;
		item = _item;
	}
	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		radio.stopRefreshProgress();
		
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog( 2 );
	}
}
