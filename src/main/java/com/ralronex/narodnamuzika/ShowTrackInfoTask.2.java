/*
 * Runnable that fills the radio's track-info fields from the AudioItem alone, with artist, album,
 * year and shoutcast set to empty strings, then swaps dialog 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoTask implements Runnable {

	final Radio192126 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio192126 rad, AudioItem it) {
		radio = rad;
		item = it;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearReloadingTrackInfo();
		radio.enableNotificationIcon();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackImage();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
