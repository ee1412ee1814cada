/*
 * Performs the same display steps as Radio192203$16 but without lookup data. Artist, album, year
 * and Shoutcast are blank, and only the item's title and description are shown before dialog 2
 * opens.
 */
package com.ralronex.narodnamuzika;

final class Radio192203$17 implements Runnable {
	final Radio192203 radio;
	final AudioItem item;
	Radio192203$17(final Radio192203 radio, final AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio192203.clearTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio192203.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio192203.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
