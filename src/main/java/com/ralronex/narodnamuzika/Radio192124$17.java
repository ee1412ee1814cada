/*
 * Shows the track info dialog with only the item's title and description and empty artist, album,
 * year and Shoutcast fields. It follows the same steps as the null-result case of the track info
 * callback, so both paths leave the radio in the same state.
 */
package com.ralronex.narodnamuzika;

final class Radio192124$17 implements Runnable {
	final Radio192124 radio;
	final AudioItem item;

	Radio192124$17(final Radio192124 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.closeMediaPlayerIfInactive();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.onTrackInfoAvailable();
		radio.showingTrackInfo = true;
		radio.onTrackInfoWillDisplay();
		radio.showDialog(2);
	}
}
