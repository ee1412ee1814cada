/*
 * Callback bound to a Radio192147 and one audio item. When tags arrive it closes dialog 3, cancels
 * the pending show task, fills the track-info fields and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

// Shows the track info dialog, using the fetched tags when available
final class Radio192147$16 implements TrackInfoListener {
	final Radio192147 radio;
	final AudioItem item;

	Radio192147$16(final Radio192147 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.cancelShowTrackInfoTask();
		this.radio.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.initTrackInfoShutdown();
		this.radio.showDialog(2);
	}
}
