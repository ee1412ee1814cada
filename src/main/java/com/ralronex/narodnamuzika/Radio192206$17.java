/*
 * Runnable that shows track info using only the captured audio item. It removes dialog 3, blanks
 * artist, album, year and shoutcast, copies the item's title and description, and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192206$17 implements Runnable {
	
	final Radio192206	this$0;
	
	final AudioItem		audioItem;
	
	
	Radio192206$17(Radio192206 radio, AudioItem item) {
		
		this$0 = radio;
		
		audioItem = item;
		
	}	// Radio192206$17()
	
	
	@Override
	public final void	run() {
		
		this$0.removeDialog(3);
		
		Radio192206.access$5000(this$0);
		// Unlike the found-info callback, this calls access$5200 before the fields are set.
		Radio192206.access$5200(this$0);
		
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Radio192206.access$4800(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	
	}	// run()
	
}	// Radio192206$17
