/*
 * Fills the radio's track-info fields for one item: title and description come from the item;
 * artist, album and year come from trackInfo, or are empty when it is null. It then refreshes
 * fields and views, removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192073$16 implements TrackInfoCallback {
	final Radio192073 radio;
	final AudioItem item;
	Radio192073$16(Radio192073 radio2, AudioItem item) {
		radio = radio2;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 

		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
