/*
 * Shows track info for one AudioItem without extra details: removes dialog 3, fills radio's fields
 * with only the item's title and description, blanks artist, album, year and shoutcast, refreshes
 * the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192157$17 implements Runnable { 
	final Radio192157 radio;
	final AudioItem item;
	Radio192157$17(final Radio192157 radio0, final AudioItem item0) {
		radio = radio0;
		item = item0;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192157.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192157.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192157.showTrackInfoState(radio);
		radio.showDialog(2);								
	}
}
