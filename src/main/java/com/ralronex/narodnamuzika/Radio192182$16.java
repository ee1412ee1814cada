/*
 * Receives track details for one AudioItem and shows them. It removes dialog 3, fills the
 * Radio192182 trackInfo fields from the item and the result, sets showingTrackInfo, and then shows
 * dialog 2. A null TrackInfo leaves artist, album and year as empty strings instead of null.
 */
package com.ralronex.narodnamuzika;

final class Radio192182$16 implements TrackInfoListener {

	final Radio192182 radio;
	final AudioItem item;

	Radio192182$16(final Radio192182 outer, final AudioItem audioItem) {
	
		this.radio = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		radio.removeDialog(3);

		Radio192182.access$5000(radio);

		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
			
		} else {
			
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;

		
		Radio192182.access$4800(radio);

		radio.showingTrackInfo = true;
		
		Radio192182.access$5200(radio);

		radio.showDialog(2);
	}
}
