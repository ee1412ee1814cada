/*
 * When track info arrives, closes dialog 3, rebuilds the radio's track-info fields from the item
 * and the loaded info, blanks the shoutcast field, then shows dialog 2. A null result leaves
 * artist, album and year as empty strings.
 */
package com.ralronex.narodnamuzika;

final class Radio192044$16 implements TrackInfoListener {
	/*package*/ final Radio192044 radio;
	
	/*package*/ final AudioItem item;
	
	/*package*/ Radio192044$16(
				Radio192044 radio,
				AudioItem item
	) {
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo command) {
		
		radio.removeDialog(3);
		
		radio.removeTrackInfo();
		
		radio.trackInfoTitle = item.title;
		if (command != null) {
			radio.trackInfoArtist = command.artist;
			radio.trackInfoAlbum = command.album;
			radio.trackInfoYear = command.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfo();
		radio.showingTrackInfo = true;
		radio.storeLastUsed();
		radio.showDialog(2);
	}
	
}
