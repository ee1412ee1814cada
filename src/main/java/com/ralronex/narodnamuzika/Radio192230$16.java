/*
 * Fills the outer screen's track-info fields when details arrive, then opens dialog 2. The title
 * and description always come from the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192230$16 implements TrackInfoListener
{
	final Radio192230 outer;
	final AudioItem item;
	
	Radio192230$16(Radio192230 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onDetails(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackDetails();
		outer.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackDialog();
		outer.showDialog(2);
	}
}
