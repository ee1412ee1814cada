/*
 * Shows the track-info dialog using only the item's title and description, with the other fields
 * empty. Unlike the loaded-info callback, it clears the pending lookup before it fills the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192059$17 implements Runnable {
	final Radio192059 radio;
	final AudioItem item;
	
	Radio192059$17(final Radio192059 outer, final AudioItem item) {
		this.radio = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio192059.resetTrackInfoState(radio);
        Radio192059.clearPendingTrackInfo(radio);
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";            
        radio.trackInfoShoutcast = "";                  
        radio.trackInfoDescription = item.description;                        
        Radio192059.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
 	}
}
