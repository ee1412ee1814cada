/*
 * Listener that fills the track-info dialog when a lookup finishes. It closes progress dialog 3,
 * sets title and description from the item and artist, album and year from the result, then opens
 * dialog 2. The shoutcast field is always blanked.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoReceiver implements TrackInfoListener {
	final Radio192078 radio;
    final AudioItem item;

	TrackInfoReceiver(Radio192078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: progress, dialog 2: track info
		radio.removeDialog(3);
		radio.clearTrackInfoProgress();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
