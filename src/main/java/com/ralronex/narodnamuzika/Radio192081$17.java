/*
 * Fills the track-info dialog from the item alone. It removes dialog 3, takes title and
 * description from the item, and blanks artist, album, year and shoutcast. It then saves the
 * fields and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192081$17 implements Runnable {
	final Radio192081 radio;
	final AudioItem item;

	Radio192081$17(Radio192081 aMusicRadio, AudioItem anItem) {
		super();
		radio = aMusicRadio;
		item = anItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.initTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.ensureTrackInfoNotNull();

		radio.showingTrackInfo = true;
		radio.saveTrackInfo();
		radio.showDialog(2);
	}
}
