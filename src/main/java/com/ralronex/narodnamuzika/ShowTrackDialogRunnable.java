package com.ralronex.narodnamuzika;

final class ShowTrackDialogRunnable implements Runnable 
{
	final Radio192211 radio;
	
	final AudioItem item;
	
	ShowTrackDialogRunnable(Radio192211 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item  = item;
    }
	
	@Override
	public final void run() 
	{
	    radio.removeDialog(3);
	    radio.trackInfoTask = null;
	    // The pending item is cleared here before the fields are filled and showingTrackInfo is
	    // set, unlike TrackInfoLoadedCallback, which clears it after.
	    radio.gettingTrackInfoItem = null;
	
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription =  item.description;
	
	    radio.trackInfoScrollY = 0;
	
	    radio.showingTrackInfo = true;
	    // The dialog shows only the item's title and description, with every other field empty.
	    radio.showDialog(2);
	}
}
