/*
 * Called with track info for an audio item. It removes dialog 3, fills the radio's track-info
 * fields and shows dialog 2. A null trackInfo sets artist, album and year to empty strings, while
 * the title and description always come from the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192063$16 implements TrackInfoListener {
	final Radio192063 radio;
	final AudioItem item;
	Radio192063$16(Radio192063 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio192063.access$5000(radio);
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
		Radio192063.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192063.access$5200(radio);
		radio.showDialog(2);
	}
}
