/*
 * Handles loaded track info for one item: it dismisses dialog 3 and fills the radio's track-info
 * fields from the item, plus the loaded artist, album and year when non-null (blank otherwise). It
 * then clears image URIs, marks info as showing, requests ad specs and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

/*package*/ final class Radio192174$16 implements TrackInfoListener {
	final Radio192174 radio;
	final AudioItem item;
	
	/*package*/ Radio192174$16( Radio192174 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;		
	}

	@Override
	public final void onTrackInfoLoaded( TrackInfo trackInfo ) {
		radio.removeDialog( 3 );
		radio.hideOldTrackInfoDescriptionIfQuick();
		radio.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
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
		radio.clearTrackInfoImageUris();
		radio.showingTrackInfo = true;
		radio.getAdSpecsForDescription();
		radio.showDialog( 2 );		
	}
}
