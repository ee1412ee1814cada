/*
 * Fills radio's track-info fields from the AudioItem and the received TrackInfo, then removes
 * dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.ralronex.narodnamuzika;

final class Radio192060$16 implements TrackInfoListener {
	final Radio192060 radio;
	final AudioItem item;


	Radio192060$16(Radio192060 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio192060.access$5000(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of failing; title and description
		// always come from the item.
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
		Radio192060.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192060.access$5200(radio);
		radio.showDialog(2);
	}
}
