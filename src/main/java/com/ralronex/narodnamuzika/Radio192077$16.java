/*
 * Callback that, when track info arrives, removes dialog 3, fills the radio's track info fields
 * from the audio item and the result, and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192077$16 implements TrackInfoCallback {
	final Radio192077 radio;
    final AudioItem audioItem;

    Radio192077$16(Radio192077 trackInfoTitle, AudioItem audioItem2) {
		this.radio = trackInfoTitle;
		this.audioItem = audioItem2;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	    	this.radio.removeDialog(3);

			Radio192077.access$5000(this.radio);

	    	this.radio.trackInfoTitle = this.audioItem.title;
	    	// A null result still opens the dialog, with artist, album and year set to empty
	    	// strings so nothing is left over from an earlier track.
	    	if (trackInfo != null) {
	    		this.radio.trackInfoArtist = trackInfo.artist;
	    		this.radio.trackInfoAlbum  = trackInfo.album;
	    		this.radio.trackInfoYear   = trackInfo.year;
	    	} else {
	    		this.radio.trackInfoArtist = "";
	    		this.radio.trackInfoAlbum  = "";
	    		this.radio.trackInfoYear   = "";
	    	}
	    	// Never start out with the shoutcast info.
	    	this.radio.trackInfoShoutcast = "";
	    	this.radio.trackInfoDescription = this.audioItem.description;

	    	// Runs after every track info field is assigned, and before showingTrackInfo is set
	    	// and access$5200 is called.
	    	Radio192077.access$4800(this.radio);

	    	// Show.
	    	this.radio.showingTrackInfo = true;

	    	Radio192077.access$5200(this.radio);

			this.radio.showDialog(2);
    }
}
