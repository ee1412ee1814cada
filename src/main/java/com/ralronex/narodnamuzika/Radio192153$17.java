/*
 * Shows the track-info dialog for one item with only its title and description, and sets artist,
 * album, year and shoutcast to empty strings so values from an earlier track are cleared. It
 * follows the same steps as the info listener, but without any looked-up data.
 */
package com.ralronex.narodnamuzika;

final class Radio192153$17 implements Runnable {

	private final AudioItem item;
	private final Radio192153 radio;

	Radio192153$17(final Radio192153 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideRefreshAction();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
