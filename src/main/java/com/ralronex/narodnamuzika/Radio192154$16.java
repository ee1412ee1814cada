/*
 * Fills the Radio192154 track-info fields from the item and the loaded info, refreshes the views
 * and controls, and shows dialog 2 in place of dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192154$16 implements TrackInfoListener {

	final Radio192154 radio;
	final AudioItem item;
	
	Radio192154$16(
			Radio192154 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		// close the progress dialog and show the track info dialog
		radio.removeDialog(3);
		Radio192154.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year rather than leaving earlier values, and the
		// Shoutcast field is blanked in both cases.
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
		Radio192154.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192154.updateTrackInfoControls(radio);
		radio.showDialog(2);
	}

}
