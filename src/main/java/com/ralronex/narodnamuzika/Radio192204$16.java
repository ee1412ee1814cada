/*
 * Handles track info found for one audio item: it removes dialog 3, fills the outer screen's info
 * fields from the item and the result, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192204$16 implements TrackInfoListener {
	final  AudioItem item;
	final Radio192204 outer;
	Radio192204$16(Radio192204 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio192204.access$5000(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		Radio192204.access$4800(this.outer);
		this.outer.showingTrackInfo = true;
		Radio192204.access$5200(this.outer);
		this.outer.showDialog(2);
	}
}
