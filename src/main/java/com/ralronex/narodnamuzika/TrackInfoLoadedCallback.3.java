/*
 * Receives looked-up track info for one item and fills the radio's track-info fields from it, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the item itself,
 * and the shoutcast field is always blank.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final AudioItem item;
	final Radio192231 radio;
	
	TrackInfoLoadedCallback( Radio192231 context, AudioItem item) {
		this.radio = context;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	
		radio.removeDialog( 3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, the same as the fallback path does.
		if( trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoView();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoControls();
		radio.showDialog( 2);
	}

}
