/*
 * Runs when track info arrives for an AudioItem. It removes dialog 3 and fills the radio's
 * trackInfo fields, taking title and description from the item and artist, album and year from the
 * info. It then sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192105$16 implements TrackInfoListener {
	final Radio192105 radio;
	final AudioItem item;

	Radio192105$16(Radio192105 paramRadio192105, AudioItem item) {
		this.radio = paramRadio192105;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		Radio192105.access$5000(this.radio);
		radio.trackInfoTitle = item.title;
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
		Radio192105.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192105.access$5200(radio);
		radio.showDialog(2);
	}
}
