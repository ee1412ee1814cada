/*
 * Opens dialog 2 with track info built only from the audio item's title and description, clearing
 * artist, album, year and shoutcast. These are the same steps Radio192159$16 follows when it gets
 * a null TrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192159$17 implements Runnable {
	final Radio192159 radio;
	final AudioItem audioItem;

	Radio192159$17(Radio192159 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.stopPlaylistUpdates();
		this.radio.trackInfoTitle = audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = audioItem.description;
		this.radio.updateTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
