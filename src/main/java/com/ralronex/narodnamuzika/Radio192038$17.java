/*
 * Runnable that shows dialog 2 for the captured audio item using only its title and description.
 */
package com.ralronex.narodnamuzika;

final class Radio192038$17 implements Runnable {
	final Radio192038 radio;
	final AudioItem audioItem;

	Radio192038$17(final Radio192038 context, final AudioItem audioItem) {
		radio = context;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192038.access$5000(radio);
		// Unlike the null-result path in Radio192038$16, access$5200 runs here before the
		// track-info fields are set.
		Radio192038.access$5200(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio192038.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
