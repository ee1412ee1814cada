/*
 * Fills the owner's track info fields from one audio item and an optional TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192146$16 implements TrackInfoListener {

	final Radio192146 owner;
	final /* synthetic */ AudioItem val$audioItem;

	Radio192146$16(Radio192146 radio192146, AudioItem audioitem) {
		owner = radio192146;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = val$audioItem.title;
		// A null info leaves artist, album and year blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$audioItem.description;
		// All fields are set before the refresh and before showDialog, so the dialog shows this
		// item's values.
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(2);
	}

}
