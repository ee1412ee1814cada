/*
 * When track info arrives, closes dialog 3 and the progress indicator, fills the owner's
 * track-info fields from the item and the result, applies them and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192080$16 implements TrackInfoListener {
	final Radio192080 owner;
	final AudioItem item;

	Radio192080$16(final Radio192080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, giving the same dialog as Radio192080$17.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
