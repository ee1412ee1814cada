/*
 * Handles track info for one audio item: removes dialog 3, fills the outer object's track-info
 * fields from the info or with empty strings, then opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192207$16 implements TrackInfoListener {
	final Radio192207 outer;
	final AudioItem item;

	Radio192207$16(Radio192207 radio192207, AudioItem audioItem) {
		outer = radio192207;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.guiBullshit();
		outer.trackInfoTitle = item.title;

		// With no info, artist, album and year become empty strings instead of null; the title and
		// description always come from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateStringResources();

		outer.showingTrackInfo = true;

		outer.updateConnectButton();

		// Opened only after every field and the showingTrackInfo flag are set, so the dialog
		// follows this item's values.
		outer.showDialog(2);
	}
}
