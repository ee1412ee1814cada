/*
 * Fills the activity's track-info fields from the item and from received metadata, using empty
 * strings when metadata is null, then refreshes the views, marks track info as showing, and swaps
 * dialog 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192138$16 implements TrackInfoListener {
	final Radio192138 radio;
	final AudioItem item;

	Radio192138$16(Radio192138 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackInfo metadata) {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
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
