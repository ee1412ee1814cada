/*
 * Fills the track info fields of Radio192228 from a fetched TrackInfo, using empty artist, album
 * and year when none arrived, then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoListener implements TrackInfoListener {
	final Radio192228 radio;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio192228 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		
		Radio192228.access$5000(radio);
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with only title and description taken from the item.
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
		Radio192228.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio192228.access$5200(radio);
		radio.showDialog(2);
	}
}
