/*
 * Runs the same steps as the track-info listener with no looked-up data: it removes dialog 3, ends
 * the request, fills title and description from the item, blanks the other fields and opens dialog
 * 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192226$17 implements Runnable {

	final Radio192226 outer;
	private final AudioItem item;

	Radio192226$17(Radio192226 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio192226.endTrackInfoRequest(this.outer);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Radio192226.applyTrackInfo(outer);
		outer.showingTrackInfo = true;
		Radio192226.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
