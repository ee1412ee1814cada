/*
 * Shows the track-info dialog for one AudioItem without any looked-up data. It follows the same
 * steps as the TrackInfoListener path with a null result, using only the item's title and
 * description.
 */
package com.ralronex.narodnamuzika;

	final class Radio192164$17 implements Runnable {
		final Radio192164 radio;
		final AudioItem item;
		
		Radio192164$17(Radio192164 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.hideProgress();
			radio.trackInfoTitle = item.title;
			// Artist, album, year and shoutcast fields are cleared, so nothing from a previous
			// track remains.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}
