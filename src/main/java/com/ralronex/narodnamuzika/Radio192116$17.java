/*
 * Shows the track-info dialog for the captured item using only its title and description, with
 * artist, album, year and shoutcast fields set empty.
 */
package com.ralronex.narodnamuzika;

final class Radio192116$17 implements Runnable {
	final Radio192116 radio;
	final AudioItem item;

	Radio192116$17(Radio192116 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog and show the track info without details.
		radio.removeDialog(3);
		Radio192116.resetTrackInfo(radio);
		// These fields are assigned after resetTrackInfo, so the views are updated with these
		// values.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192116.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192116.refreshTrackInfoUi(radio);
		radio.showDialog(2);
	}
}
