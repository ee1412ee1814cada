/*
 * Runnable that closes dialog 3, stops the refresh animation and opens dialog 2 using only the
 * item's title and description. It clears the other info fields, the same steps
 * TrackInfoDialogListener takes when no TrackInfo arrives.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoRefreshRunnable implements Runnable {
	final Radio192089 owner;
	final AudioItem item;
	
	TrackInfoRefreshRunnable(Radio192089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription =
			item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
	}

}
