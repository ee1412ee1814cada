/*
 * Track-info callback that removes dialog 3, stops the refresh indicator, fills Radio192188's
 * track-info fields and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackDetailsShowListener implements TrackInfoCallback {
    private final Radio192188 radio;
    private final AudioItem item;

    TrackDetailsShowListener(Radio192188 context, AudioItem item) {
	this.radio = context;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	radio.removeDialog(3);
	radio.stopRefreshIndicator();

	radio.trackInfoTitle = item.title;

	// Title and description always come from the AudioItem; a null trackInfo leaves artist, album
	// and year empty.
	if (trackInfo != null) {
	    radio.trackInfoArtist = trackInfo.artist;
	    radio.trackInfoAlbum = trackInfo.album;
	    radio.trackInfoYear = trackInfo.year;
	} else {
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	}

	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	// Fields are set first because updateTrackInfoViews and prepareTrackInfoDialog read them.
	radio.updateTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.prepareTrackInfoDialog();
	radio.showDialog(2);
    }
}
