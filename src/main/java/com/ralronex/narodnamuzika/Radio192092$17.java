/*
 * Shows track info for one audio item from its title and description alone, blanking artist,
 * album, year and shoutcast, then swaps dialog 3 for dialog 2; unlike TrackInfoLoadedListener, it
 * marks the info shown before filling the fields.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio192092 radio;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Radio192092 radio192092, AudioItem audioItem) {
		radio = radio192092;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		this.radio.removeDialog(3);
		Radio192092.clearTrackInfoState(this.radio);
		Radio192092.markTrackInfoShown(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio192092.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
