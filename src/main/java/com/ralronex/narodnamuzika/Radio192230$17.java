/*
 * Opens the track dialog using only the item's own title and description, with artist, album, year
 * and shoutcast blanked.
 */
package com.ralronex.narodnamuzika;

final class Radio192230$17
	implements Runnable
{
	final Radio192230 outer;
	final AudioItem item;
	
	Radio192230$17(Radio192230 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackDetails();
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.updateTrackInfoViews();
	    // showingTrackInfo is set before prepareTrackDialog and showDialog, the same order used
	    // when details are available.
	    outer.showingTrackInfo = true;
	    outer.prepareTrackDialog();
	    outer.showDialog(2);
	}
}
