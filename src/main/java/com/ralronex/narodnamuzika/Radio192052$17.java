/*
 * Opens the track info dialog for an AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class Radio192052$17 implements Runnable {
	 final Radio192052 radio;
	 final AudioItem item;
	 
	Radio192052$17(Radio192052 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run( ){
		// Closes progress dialog 3 before filling fields, in the same order Radio192052$16 uses
		// for a null TrackInfo.
		radio.removeDialog(3);
        radio.afterTrackInfoRequest();
         radio.trackInfoTitle = item.title;
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;
         radio.updateTrackInfoText();
         radio.showingTrackInfo = true;
         radio.prepareTrackInfoDialog();
         radio.showDialog(2);
		}						
}
