/*
 * Fills in the track info of Radio192028 for one channel when a track-info result arrives. It
 * removes dialog 3 and the loading dialog, copies the channel's title and description and the
 * result's artist, album and year into the activity, then refreshes its views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

/**
 * Associates an event handler (callback) with the Radio192028 activity and a specific channel (radio stream).
 */
final class TrackInfoDialogListener implements TrackInfoListener {

	final Radio192028 radio;
	final AudioItem item;

	TrackInfoDialogListener(final Radio192028 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.trackInfoTitle = item.title;
		// A null result blanks the fields, so values from an earlier track do not carry over.
		if (trackInfo != null) {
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.hideRefreshAction();
		radio.showDialog(2);
	}
}
