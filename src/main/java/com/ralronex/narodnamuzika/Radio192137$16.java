/*
 * When track info arrives, it removes dialog 3, fills the radio's trackInfo fields from the
 * result, and uses empty artist, album and year when the result is null. The title and description
 * come from the item and trackInfoShoutcast is cleared. It then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192137TrackInfoListener implements
		TrackInfoListener {
	final Radio192137 radio;
	final AudioItem item;
	
	Radio192137TrackInfoListener(Radio192137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio192137.access$5000(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = ""; radio.trackInfoAlbum = ""; radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192137.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192137.access$5200(radio);
		radio.showDialog(2);
	}
}
