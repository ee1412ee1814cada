/*
 * Fills the radio's track-info fields from a looked-up TrackInfo and the captured audio item, then
 * shows dialog 2 after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192038$16 implements TrackInfoListener {
	final Radio192038 radio;
	final AudioItem audioItem;

	Radio192038$16(final Radio192038 context, final AudioItem audioItem) {
		radio = context;
		this.audioItem = audioItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		radio.removeDialog(3);
		Radio192038.access$5000(radio);
		radio.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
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
		radio.trackInfoDescription = audioItem.description;
		Radio192038.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192038.access$5200(radio);
		radio.showDialog(2);
	}
}
