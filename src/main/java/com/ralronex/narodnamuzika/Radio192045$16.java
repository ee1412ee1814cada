/*
 * Fills the host's track info fields from a TrackInfo plus the item's title and description, then
 * shows dialog 2 after removing dialog 3 and stopping the refresh animation.
 */
package com.ralronex.narodnamuzika;

final class Radio192045$16 implements TrackInfoListener {
	Radio192045$16(Radio192045 radio, AudioItem item) {
		this.host = radio;
		this.trackItem = item;
	}

	final Radio192045 host;
	final AudioItem trackItem;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		host.removeDialog(3);
		host.stopRefreshAnimation();
		host.clearTrackInfoState();
		host.trackInfoTitle = trackItem.title;
		
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			host.trackInfoArtist = info.artist;
			host.trackInfoAlbum = info.album;
			host.trackInfoYear = info.year;
		} else {
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = trackItem.description;
		// The views are refreshed from the fields before dialog 2 is shown.
		host.updateTrackInfoViews();
		host.showingTrackInfo = true;
		host.showDialog(2);
	}

}
