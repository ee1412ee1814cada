/*
 * Shows dialog 2 for one AudioItem with only its title and description, emptying artist, album,
 * year and shoutcast. It is the same as the null-info listener path, except that prepareTrackInfo
 * runs before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192109$17 implements Runnable {
	final AudioItem item;

	final Radio192109 radio;

	Radio192109$17(Radio192109 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
