/*
 * Runnable that opens dialog 2 using only the audio item's title and description, with artist,
 * album, year and shoutcast fields cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192077$17 implements Runnable {
	final Radio192077 radio;
    final AudioItem audioItem;

    Radio192077$17(Radio192077 trackInfoTitle, AudioItem audioItem2) {
		this.radio = trackInfoTitle;
		this.audioItem = audioItem2;
	}

	@Override
    public final void run() {
    	this.radio.removeDialog(3);

		Radio192077.access$5000(this.radio);

		// Here access$5200 runs before the fields are assigned, whereas the TrackInfoCallback path
		// calls it after them.
		Radio192077.access$5200(this.radio);

    	this.radio.trackInfoTitle = this.audioItem.title;
    	this.radio.trackInfoArtist = "";
    	this.radio.trackInfoAlbum  = "";
    	this.radio.trackInfoYear   = "";
    	this.radio.trackInfoShoutcast = ""; 
    	this.radio.trackInfoDescription = this.audioItem.description;

    	Radio192077.access$4800(this.radio);

    	// Show.
    	this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
    }
}
