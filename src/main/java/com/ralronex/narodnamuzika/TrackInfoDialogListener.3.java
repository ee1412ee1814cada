/*
 * Fills the owner's track-info fields from the item and the fetched TrackInfo, leaving artist,
 * album and year blank when none arrived. It then closes dialog 3, stops the refresh animation and
 * opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio192089 owner;
	final AudioItem item;

	TrackInfoDialogListener(Radio192089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
	}

}
