/*
 * Fallback that shows only the item's title and description in dialog 2, with artist, album, year
 * and shoutcast left blank, after removing dialog 3, the same as Radio192062$16 does for a null
 * result.
 */
package com.ralronex.narodnamuzika;

final class Radio192062$17 implements Runnable {
	final Radio192062 radio;
	final AudioItem item;
	Radio192062$17(Radio192062 radio, AudioItem item) { this.radio = radio; this.item = item; }
	@Override public final void run() {
		radio.removeDialog(3);
		// Clears first, then fills in only the title and description from
		// the item.
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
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
