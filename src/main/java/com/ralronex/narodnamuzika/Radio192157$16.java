/*
 * Shows received track info for one AudioItem: removes dialog 3, clears and refills radio's
 * track-info fields from the item's title and description plus the info's artist, album and year,
 * blanking those three when info is null and always blanking shoutcast, then refreshes the views
 * and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192157$16 implements TrackInfoListener {
	final Radio192157 radio;
	final AudioItem item;
	Radio192157$16(final Radio192157 radio0, final AudioItem item0) {
		radio = radio0;
		item = item0;
	}
	@Override
	public final void onInfo(final TrackInfo info) {
		radio.removeDialog(3);
		Radio192157.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;								
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192157.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192157.showTrackInfoState(radio);
		radio.showDialog(2);							
	}	
}
