/*
 * Fills the activity's track-info fields from a lookup result for the captured item, then updates
 * the views, marks the info as showing and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192116$16 implements TrackInfoListener {
	final Radio192116 radio;
	final AudioItem item;

	Radio192116$16(Radio192116 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the progress dialog and show the results.
		radio.removeDialog(3);
		Radio192116.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192116.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192116.refreshTrackInfoUi(radio);
		radio.showDialog(2);
	}
}
