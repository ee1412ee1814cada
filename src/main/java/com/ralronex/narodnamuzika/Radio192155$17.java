/*
 * Does the same as Radio192155$16 with no looked-up info: it shows the item's title and
 * description with blank artist, album, year and shoutcast fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192155$17 implements Runnable {
	final Radio192155 radio;
	final AudioItem item;

	Radio192155$17(Radio192155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.hideTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.setTrackInfoContent();
		radio.showingTrackInfo = true;

		radio.showTrackInfoDialog();
		radio.showDialog(2);
	}
}
