/*
 * Fills the track-info fields from the item's title and description alone and blanks the rest. It
 * removes dialog 3 first and shows dialog 2 last.
 */
package com.ralronex.narodnamuzika;

final class Radio192158$17 implements Runnable
{
	final Radio192158 radio;
	final AudioItem item;
	
	Radio192158$17(final Radio192158 this$0, final AudioItem val$item) {
		this.radio = this$0;
		this.item = val$item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio192158.access$5000(this.radio);
		Radio192158.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// These fields are cleared so that values from an earlier lookup do not show.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio192158.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
