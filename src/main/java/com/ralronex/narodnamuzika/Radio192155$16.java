/*
 * Fills radio's trackInfo fields from the item and the looked-up trackInfo, then replaces dialog 3
 * with the track-info display and dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192155$16 implements TrackInfoListener {
	final Radio192155 radio;
	final AudioItem item;

	Radio192155$16(Radio192155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.hideTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with blank artist, album and year.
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

		radio.setTrackInfoContent();
		radio.showingTrackInfo = true;

		radio.showTrackInfoDialog();
		radio.showDialog(2);
	}
}
