/*
 * Callback for found track info. It removes dialog 3, fills the trackInfo fields of Radio192206
 * from the captured audio item and the result, marks track info as shown and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192206$16 implements TrackInfoCallback {
	
	final Radio192206	this$0;
	
	final AudioItem		audioItem;
	
	
	Radio192206$16(Radio192206 radio, AudioItem item) {
		
		this$0 = radio;
		
		audioItem = item;
		
	}	// Radio192206$16()
	
	
	@Override
	public final void	onTrackInfoFound(TrackInfo trackInfo) {
		
		this$0.removeDialog(3);
		
		Radio192206.access$5000(this$0);
		this$0.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year rather than leaving the previous track's
		// values.
		if (trackInfo != null) {
			
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		// This field is always blank here.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Radio192206.access$4800(this$0);
		this$0.showingTrackInfo = true;
		
		Radio192206.access$5200(this$0);
		this$0.showDialog(2);
	
	}	// onTrackInfoFound()

}	// Radio192206$16
