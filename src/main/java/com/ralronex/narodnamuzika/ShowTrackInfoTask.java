/*
 * Runnable that swaps the progress dialog for the track-info dialog of one item. Title and
 * description come from the item, and artist, album, year and shoutcast are blanked, because no
 * looked-up info is available here.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoTask implements Runnable {
	final Radio192078 radio;
    final AudioItem item;

	ShowTrackInfoTask(Radio192078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: progress, dialog 2: track info
		radio.removeDialog(3);
		radio.clearTrackInfoProgress();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The views are updated before showDialog(2), so the dialog opens with the new values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
