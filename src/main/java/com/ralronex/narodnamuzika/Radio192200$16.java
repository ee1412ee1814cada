/*
 * When track info arrives, closes dialog 3, fills the radio's trackInfo fields from the captured
 * item and the info, and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192200$16 implements TrackInfoListener { 

final Radio192200 radio;
final AudioItem item;
	Radio192200$16(Radio192200 radio2, AudioItem audioItem) {
		radio = radio2;
		item = audioItem;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		Radio192200.access$5000(radio);
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so no earlier track's values remain.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192200.access$4800(radio);		
		radio.showingTrackInfo = true;
		Radio192200.access$5200(radio);
        radio.showDialog(2);		
	}
}
