package com.ralronex.narodnamuzika;

/**
 * If we couldn't get external track info, just fall back on what we
 * already have on the item.
 */
final class TrackInfoFallback implements Runnable {
	final Radio192084 radio;
	final AudioItem item;

	TrackInfoFallback(Radio192084 radio, AudioItem item) { 
		this.radio = radio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192084.clearTrackState(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio192084.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		Radio192084.prepareTrackDialog(radio);
		radio.showDialog(2);
	}
};
