/*
 * Shows dialog 2 for an audio item with only its title and description filled in, leaving artist,
 * album, year and shoutcast blank, after removing dialog 3 and hiding the progress.
 */
package com.ralronex.narodnamuzika;

final class Radio192146$17 implements Runnable {

	final Radio192146 owner;
	final /* synthetic */ AudioItem val$audioItem;

	Radio192146$17(Radio192146 radio192146, AudioItem audioitem) {
		owner = radio192146;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = val$audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$audioItem.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
