/*
 * Shows dialog 2 for one audio item with only its title and description: after removing dialog 3
 * and refreshing the connect button, the other track-info fields are emptied.
 */
package com.ralronex.narodnamuzika;

final class Radio192207$17 implements Runnable {
	final Radio192207 outer;
	final AudioItem item;

	Radio192207$17(Radio192207 radio192207, AudioItem audioItem) {
		outer = radio192207;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.guiBullshit();
		outer.updateConnectButton();

		// Unlike the info listener, no lookup data is used here, so artist, album, year and
		// shoutcast are always empty.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateStringResources();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
