/*
 * When track info arrives for one AudioItem, this closes dialog 3, fills the radio's track-info
 * fields, and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192128$16 implements TrackInfoListener {
	final Radio192128 radio;
	final AudioItem item;

	Radio192128$16(Radio192128 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		Radio192128.access$5000(radio);
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192128.access$4800(radio);

		radio.showingTrackInfo = true;
		Radio192128.access$5200(radio);
		radio.showDialog(2);
	}
}
