/*
 * Opens the track info dialog when a track info lookup answers, filling the Radio192052 track info
 * fields from the AudioItem and, when present, from the TrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192052$16 implements TrackInfoListener {
	final Radio192052 radio;
	final AudioItem item;
	Radio192052$16(Radio192052 context, AudioItem item) {
		radio = context;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dialog 3 shows progress, dialog 2 shows the track info
		radio.removeDialog(3);
		radio.afterTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with empty artist, album and year instead of the
		// previous track's values.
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
		// The text is rebuilt only after every field is set, and before the dialog is prepared.
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
