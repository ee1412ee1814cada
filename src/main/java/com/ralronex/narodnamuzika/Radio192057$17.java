/*
 * A fallback that replaces dialog 3 with dialog 2, showing only the item's title and description
 * and blanking artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class Radio192057$17 implements Runnable {
	private final Radio192057 outer;
	private final AudioItem item;

	Radio192057$17(final Radio192057 owner, final AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshSpinner();
		outer.updatePlaybackControls();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are assigned before the refresh so the dialog shows this item rather than
		// stale values.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
