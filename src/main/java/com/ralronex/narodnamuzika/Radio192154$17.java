/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * the artist, album, year and Shoutcast fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192154$17 implements Runnable {

	final Radio192154 radio;
	final AudioItem item;
	
	Radio192154$17(
			Radio192154 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// close the progress dialog and show the track info dialog
		radio.removeDialog(3);
		Radio192154.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// It follows the same order as Radio192154$16 when it gets null info.
		Radio192154.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192154.updateTrackInfoControls(radio);
		radio.showDialog(2);
	}

}
