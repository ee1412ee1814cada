/*
 * Shows a track's details. It removes dialog 3, calls the radio's helper methods, fills the
 * trackInfo fields from the item's title and description and from the result's artist, album and
 * year, sets showingTrackInfo and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192158$16 implements TrackInfoCallback
{
	final Radio192158 radio;
	final AudioItem item;
	
	Radio192158$16(final Radio192158 this$0, final AudioItem val$item) {
		this.radio = this$0;
		this.item = val$item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio192158.access$5000(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio192158.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		Radio192158.access$5200(this.radio);
		this.radio.showDialog(2);
	}
}
