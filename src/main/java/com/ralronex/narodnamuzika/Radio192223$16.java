/*
 * After a track lookup, removes dialog 3, clears the pending tasks, fills the owner's track info
 * fields from the item and the result, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192223$16 implements TrackInfoListener {
	final Radio192223 owner;
	final AudioItem item;

	Radio192223$16(Radio192223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, so this path never stores
		// null in them.
		if(track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.clearDownloadTask();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
