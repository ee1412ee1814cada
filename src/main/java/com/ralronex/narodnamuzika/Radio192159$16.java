/*
 * Shows track info for an audio item once a lookup returns. It closes dialog 3, stops playlist
 * updates and fills the radio's trackInfo fields from the item's title and description and the
 * lookup's artist, album and year. It then prepares and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192159$16
		implements com.ralronex.narodnamuzika.TrackInfoListener {
	final Radio192159 radio;
	final AudioItem audioItem;

	Radio192159$16(Radio192159 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.stopPlaylistUpdates();

		this.radio.trackInfoTitle = audioItem.title;

		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = audioItem.description;

		this.radio.updateTrackInfo();
		this.radio.showingTrackInfo = true;

		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
