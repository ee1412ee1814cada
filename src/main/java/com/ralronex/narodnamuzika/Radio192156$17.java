/*
 * Shows the track-info dialog without any lookup result: it removes dialog 3, keeps only the
 * item's title and description, blanks the other fields and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192156$17 implements Runnable {
	final Radio192156 radio;
	final AudioItem item;

	Radio192156$17(
		Radio192156 radio,
		AudioItem item
	) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192156.access$5000(radio);
		// Unlike the listener path, this helper runs before the fields are set.
		Radio192156.access$5200(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192156.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
