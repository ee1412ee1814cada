/*
 * Fills the track info fields of Radio192034 from an AudioItem alone, leaving artist, album, year
 * and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio192034 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Radio192034 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.bindTrackInfoItem();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
