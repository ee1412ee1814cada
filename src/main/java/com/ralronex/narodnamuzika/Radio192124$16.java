/*
 * Fills the radio's track info fields from the audio item and the looked-up info, then shows the
 * track info dialog after removing dialog 3. Artist, album and year become empty strings when no
 * info arrived, and the fields are set before the radio's callbacks and dialog read them.
 */
package com.ralronex.narodnamuzika;

final class Radio192124$16 implements TrackInfoListener {
	final Radio192124 radio;
	final AudioItem item;

	Radio192124$16(final Radio192124 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.closeMediaPlayerIfInactive();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only title and description filled.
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
		radio.onTrackInfoAvailable();
		// The flag is set before onTrackInfoWillDisplay and showDialog run, so both see the dialog
		// as showing.
		radio.showingTrackInfo = true;
		radio.onTrackInfoWillDisplay();
		radio.showDialog(2);
	}
}
