/*
 * Listener that, once track info arrives, closes dialog 3, fills the radio's track info fields
 * from the item and the info, and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedCallback 
	implements TrackInfoListener 
{
	final Radio192211 radio;
	
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio192211 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onInfoLoaded(TrackInfo info) 
	{
	    radio.removeDialog(3);
	    radio.clearTrackInfo();
	
	    radio.trackInfoTitle = item.title;
	
	    // A null info still opens the dialog, with empty artist, album and year.
	    if (info != null) 
	    {
	        radio.trackInfoArtist = info.artist;
	        radio.trackInfoAlbum = info.album;
	        radio.trackInfoYear = info.year;
	    }
	    else 
	    {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	    }
	    
	    // The Shoutcast field is blank on this path, and the description comes from the item, not
	    // from the info.
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	
	    radio.prepareTrackInfoView();
	    radio.showingTrackInfo = true;
	    radio.updateTrackInfoState();
	    radio.showDialog(2);
	}
}
