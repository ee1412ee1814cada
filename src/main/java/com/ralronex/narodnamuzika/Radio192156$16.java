/*
 * Handles track info for the captured item: it removes dialog 3, fills the radio's track-info
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192156$16 implements TrackInfoListener {
	final Radio192156 radio;
	final AudioItem item;

	Radio192156$16(
		Radio192156 radio,
		AudioItem item
	) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio192156.access$5000(radio);

		// Title and description always come from the item, while artist, album and year come from
		// the lookup.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// With no track info these fields are blanked, so values from an earlier track are not
			// shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192156.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192156.access$5200(radio);
		radio.showDialog(2);
	}
}
