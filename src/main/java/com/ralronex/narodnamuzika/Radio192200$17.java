/*
 * Shows dialog 2 built from the captured item's title and description alone, blanking artist,
 * album, year and Shoutcast fields after closing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192200$17 implements Runnable { 

final Radio192200 radio;
final AudioItem item;
	Radio192200$17(Radio192200 radio2, AudioItem audioItem) {
		radio = radio2;
		item = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192200.access$5000(radio);
		Radio192200.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192200.access$4800(radio);		
		radio.showingTrackInfo = true;
		radio.showDialog(2);		
	}
}
