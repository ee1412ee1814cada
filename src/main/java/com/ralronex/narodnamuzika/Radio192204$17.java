/*
 * Runnable that removes dialog 3, sets the outer screen's info fields from one audio item and
 * shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192204$17 implements Runnable {
	final  AudioItem item;
	final Radio192204 outer;
	Radio192204$17(Radio192204 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio192204.access$5000(this.outer);
		Radio192204.access$5200(this.outer);
		this.outer.infoTitle = this.item.title;
		// No track data is used on this path, so artist, album, year and shoutcast are always
		// blank.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		Radio192204.access$4800(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
