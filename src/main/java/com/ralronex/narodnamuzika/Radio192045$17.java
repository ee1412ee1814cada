package com.ralronex.narodnamuzika;

final class Radio192045$17 implements Runnable {
	Radio192045$17(Radio192045 radio, AudioItem item) {
		this.host = radio;
		this.trackItem = item;
	}

	final Radio192045 host;
	final AudioItem trackItem;

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, the other fields left empty.
		// It clears state before filling the fields.
		host.removeDialog(3);
		host.stopRefreshAnimation();
		host.clearTrackInfoState();
		host.trackInfoTitle = trackItem.title;
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = trackItem.description;
		host.updateTrackInfoViews();
		host.showingTrackInfo = true;
		host.showDialog(2);
	}

}
