/*
 * Handles loaded track info for one captured audio item. It removes dialog 3 and fills the outer
 * object's trackInfo fields from the info, using empty strings when it is null. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192108$16 implements TrackInfoListener {
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		// Close the busy dialog
		outer.removeDialog(3);	
		Radio192108.access$5000(outer);
					
		outer.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;          
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
					
			
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		// Remote (audio item) description.
		outer.trackInfoDescription = item.description;
		Radio192108.access$4800(outer);
		// Show the track info dialog
		outer.showingTrackInfo = true;
		Radio192108.access$5200(outer);
		outer.showDialog(2);
	}
	
	final Radio192108 outer;
	final AudioItem item;
	Radio192108$16(Radio192108 radio, AudioItem par1) {
		outer = radio;
		item = par1;
	}
}
