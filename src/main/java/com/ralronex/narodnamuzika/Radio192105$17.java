/*
 * Runnable that shows dialog 2 without any TrackInfo: the title and description come from the
 * item, and the other track fields are blanked. Unlike the TrackInfoListener, it calls access$5200
 * before filling the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192105$17 implements Runnable {
	final Radio192105 radio;
	final AudioItem item;

	Radio192105$17(Radio192105 paramRadio192105, AudioItem item) {
		this.radio = paramRadio192105;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192105.access$5000(this.radio);
		Radio192105.access$5200(this.radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192105.access$4800(this.radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
