/*
 * When track info for one audio item arrives, dismisses dialog 3, refills the radio's track-info
 * fields and opens dialog 2. Title and description come from the audio item, artist, album and
 * year from the loaded info or blank when it is null, and the shoutcast field is cleared.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio192092 radio;
	final AudioItem audioItem;

	TrackInfoLoadedListener(Radio192092 radio192092, AudioItem audioItem) {
		radio = radio192092;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio192092.clearTrackInfoState(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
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
		this.radio.trackInfoDescription = this.audioItem.description;
		// Views are refreshed only after every field is set, and before the dialog opens.
		Radio192092.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio192092.markTrackInfoShown(this.radio);
		this.radio.showDialog(2);
	}
}
