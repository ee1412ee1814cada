/*
 * Fills the radio's track-info fields when a TrackInfoListener callback arrives, then shows the
 * info dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192094$16
	implements TrackInfoListener
{
	Radio192094$16( Radio192094 radio192094, AudioItem audioFile )
	{
		super();
		radio = radio192094;
		item = audioFile;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		radio.removeDialog( 3 );
		radio.clearTrackInfo();
		// Title and description always come from the stored item, never from trackInfo.
		radio.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings for artist, album and year rather than nulls.
		if ( trackInfo != null )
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
		radio.trackInfoDescription = item.description;
		// The views are refreshed from the fields set above before the flag is set and the dialog
		// is prepared and shown.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog( 2 );
	}

	final Radio192094 radio;
	final AudioItem item;
}
