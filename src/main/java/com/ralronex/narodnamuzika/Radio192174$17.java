/*
 * Shows the item's title and description in dialog 2 without any fetched info. It dismisses dialog
 * 3, requests ad specs, blanks the artist, album, year and shoutcast fields, clears image URIs and
 * marks info as showing.
 */
package com.ralronex.narodnamuzika;

/*package*/ final class Radio192174$17 implements Runnable {
	final Radio192174 radio;
	final AudioItem item;

	/*package*/ Radio192174$17( final Radio192174 radio, final AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog( 3 );
		radio.hideOldTrackInfoDescriptionIfQuick();
		radio.getAdSpecsForDescription();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.clearTrackInfoImageUris();
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
