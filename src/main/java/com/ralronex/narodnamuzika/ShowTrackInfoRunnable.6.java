/*
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * blank, since unlike ShowTrackInfoListener no TrackInfo is passed in.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio192228 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio192228 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Radio192228.access$5000(radio);
		Radio192228.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192228.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
