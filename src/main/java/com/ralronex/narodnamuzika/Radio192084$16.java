/*
 * Handles the track info answer for one item: it closes dialog 3, clears the activity's track
 * fields, fills the title and description from the item, and fills artist, album and year from the
 * info, or blanks them when none came back. It then refreshes the views and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

/**
 * Callback for when we get the track info.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio192084 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio192084 radio, AudioItem item) { 
		this.radio = radio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio192084.clearTrackState(radio);
		radio.trackTitle = item.title;
		if(info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio192084.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		Radio192084.prepareTrackDialog(radio);
		radio.showDialog(2);
	}
};
