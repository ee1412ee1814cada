/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the radio's track-info fields
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the info, or are emptied when it is null, and the shoutcast field is cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192109$16 implements TrackInfoListener {
	final AudioItem item;

	final Radio192109 radio;

	Radio192109$16(Radio192109 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideRefreshAction();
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
