/*
 * Listener that, when track info arrives, closes dialog 3, clears the activity's pending task and
 * item, fills the track-info fields and shows dialog 2. Artist, album and year come from the
 * result, or are blank when it is null. Title and description always come from the track.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio192041 radio;
	final AudioItem track;
	
	TrackInfoLoadListener(Radio192041 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingInfoItem = null;
		radio.trackInfoTitle = track.title;
		
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} 
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
