package com.ralronex.narodnamuzika;

/**
 * Hides the loading dialog and shows the track info dialog with only the channel's own title and
 * description.
 */
final class TrackInfoFallbackTask implements Runnable {

	final Radio192028 radio;
	final AudioItem item;

	TrackInfoFallbackTask(final Radio192028 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as a successful lookup, leaving the track-level ones blank, so the
		// dialog shows no stale values from a previous channel.
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.hideRefreshAction();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
