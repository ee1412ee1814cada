/*
 * Fills the activity's track info fields from the item's title and description plus artist, album
 * and year from the result, or blanks them when the result is null. It then removes dialog 3,
 * refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192062$16 implements TrackInfoCallback {
	final Radio192062 radio;
	final AudioItem item;
	Radio192062$16(Radio192062 radio, AudioItem item) { this.radio = radio; this.item = item; }
	@Override public final void onTrackInfo(final TrackInfo res) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (res != null) {
			radio.trackInfoArtist = res.artist;
			radio.trackInfoAlbum = res.album;
			radio.trackInfoYear = res.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
