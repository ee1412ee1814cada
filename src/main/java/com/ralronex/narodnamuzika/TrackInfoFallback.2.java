/*
 * A Runnable that shows dialog 2 for one item using only the item's own title and description,
 * after removing dialog 3. It clears the earlier track-info state and blanks the artist, album,
 * year and shoutcast fields, so nothing from a previous track remains.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoFallback implements Runnable {
	
	final AudioItem item;
	final Radio192231 radio;
	
	TrackInfoFallback( Radio192231 context, AudioItem item) { 
		this.radio = context; this.item = item; }
	
	public final void run() {
		radio.removeDialog( 3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoView();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoControls();
		radio.showDialog( 2);
	}
}
