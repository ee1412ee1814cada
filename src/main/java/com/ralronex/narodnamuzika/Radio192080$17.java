/*
 * Shows the track-info dialog with only the item's title and description: it closes dialog 3 and
 * the progress indicator, blanks the other fields, applies them and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192080$17 implements Runnable {
	final Radio192080 owner;
	final AudioItem item;

	Radio192080$17(final Radio192080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
