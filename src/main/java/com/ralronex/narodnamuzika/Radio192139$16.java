/*
 * Fills the radio's track-info fields from the item's title and description and from the returned
 * tag data, removes dialog 3, and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192139$16 implements TrackInfoListener {
	final Radio192139 radio;
	final AudioItem item;

	Radio192139$16(Radio192139 radio, AudioItem audiofile) {
		this.radio = radio;
		this.item = audiofile;
	}

	@Override
	public final void onTrackInfo(TrackInfo taginfo) {
		radio.removeDialog(3);
		Radio192139.access$5000(radio);
		radio.trackInfoTitle = item.title;
		if ( taginfo != null ) {
			radio.trackInfoArtist = taginfo.artist;
			radio.trackInfoAlbum  = taginfo.album;
			radio.trackInfoYear   = taginfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192139.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192139.access$5200(radio);
		radio.showDialog(2);
	}
}
