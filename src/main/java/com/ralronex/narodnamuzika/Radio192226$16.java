/*
 * Fills the owner's track-info fields for one item and opens dialog 2 once the lookup answers. It
 * first removes dialog 3 and ends the request; title and description always come from the item
 * itself.
 */
package com.ralronex.narodnamuzika;

final class Radio192226$16 implements TrackInfoListener {

	final Radio192226 outer;
	private final AudioItem item;

	Radio192226$16(Radio192226 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio192226.endTrackInfoRequest(this.outer);
		outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Radio192226.applyTrackInfo(outer);
		outer.showingTrackInfo = true;
		Radio192226.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
