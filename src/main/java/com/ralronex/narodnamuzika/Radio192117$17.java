/*
 * Fills the owner's track-info fields for one item after a failed lookup and shows dialog 2,
 * giving the same values that $16 gives for a null TrackInfo.
 */
package com.ralronex.narodnamuzika;

/** Failure to load track info */
final class Radio192117$17 implements Runnable {
    final Radio192117 owner;

	final AudioItem item;
        Radio192117$17(Radio192117 _owner, AudioItem item_) {
		owner = _owner;
		item = item_;
	}

	/**
	 * Same result as a successful lookup with no info.
	 */
	@Override
	public final void run() {
		// Closes dialog 3 first, just as the success handler does.
		owner.removeDialog(3);
        	owner.hideTrackInfoProgress();
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.prepareTrackInfo();
                owner.showingTrackInfo = true;
                owner.refreshTrackInfoView();
                owner.showDialog(2);
	}
}
