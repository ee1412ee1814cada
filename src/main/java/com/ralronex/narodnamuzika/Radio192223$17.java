/*
 * Fills the owner's track info from the item alone: title and description come from it, the other
 * fields are blanked, and after the tasks are cleared dialog 3 gives way to dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192223$17 implements Runnable {
	final Radio192223 owner;
	final AudioItem item;

	Radio192223$17(Radio192223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.clearDownloadTask();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);		
	}
}
