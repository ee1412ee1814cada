/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3, clearing
 * artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class Radio192044$17 implements Runnable {
	/*package*/ final Radio192044 radio;
	
	/*package*/ final AudioItem item;
	
	/*package*/ Radio192044$17(
			Radio192044 radio,
			AudioItem item
	) {		
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		
		radio.removeTrackInfo();
		
		// Unlike the loaded-info path, storeLastUsed runs here before the new fields are set.
		radio.storeLastUsed();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";				
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
