/*
 * Fills the radio's track info fields with the item's title and description. It takes artist,
 * album and year from the lookup result, or blanks them when the result is null. It then refreshes
 * the views, removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192203$16 implements TrackInfoListener {
	final Radio192203 radio;
	final AudioItem item;
	Radio192203$16(final Radio192203 radio, final AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio192203.clearTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio192203.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio192203.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
