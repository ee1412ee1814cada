/*
 * Receives looked-up track info, fills Radio192034's track info fields from the AudioItem plus the
 * info's artist, album and year, then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio192034 radio;
	final AudioItem item;

	TrackInfoDialogListener(final Radio192034 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.bindTrackInfoItem();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
