/*
 * Shows the item's own title and description as track info, blanks artist, album, year and
 * shoutcast, refreshes the views, then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio192210 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio192210 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.resetTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// The flag is set before showDialog, so code run while the dialog opens sees it.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
