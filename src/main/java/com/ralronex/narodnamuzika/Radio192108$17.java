/*
 * Shows dialog 2 for one captured audio item without any looked-up track info. It removes dialog
 * 3, blanks the artist, album, year and shoutcast fields, keeps the item's title and description,
 * and sets showingTrackInfo first.
 */
package com.ralronex.narodnamuzika;

final class Radio192108$17 implements Runnable {
	final Radio192108 outer;
	final AudioItem item;			
		Radio192108$17(Radio192108 radio, AudioItem par1) {
			outer = radio;
			item = par1;
		}
				
		@Override
		public final void run() {
			// Close the busy dialog
			outer.removeDialog(3);	
			Radio192108.access$5000(outer);
			Radio192108.access$5200(outer);
					
			outer.trackInfoTitle=item.title;
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
					
			outer.trackInfoShoutcast="";
			// Remote (audio item) description.
			outer.trackInfoDescription=item.description;
			Radio192108.access$4800(outer);
			// Show the track info dialog
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
}
