/*
 * Runnable bound to a Radio192147 and one audio item that opens dialog 2 after closing dialog 3
 * and cancelling the pending show task.
 */
package com.ralronex.narodnamuzika;

// Shows the track info dialog with only the audio item's own title and description
final class Radio192147$17 implements Runnable {
	final Radio192147 radio;
	final AudioItem item;

	Radio192147$17(final Radio192147 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.cancelShowTrackInfoTask();
		// Unlike the TrackInfoListener path, initTrackInfoShutdown runs before the fields are
		// filled.
		this.radio.initTrackInfoShutdown();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
