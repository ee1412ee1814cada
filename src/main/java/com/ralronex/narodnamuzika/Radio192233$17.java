/*
 * Shows track info with nothing fetched: removes dialog 3, takes only the title and description
 * from the item, leaves every other field blank, and shows dialog 2 in the same order as the
 * TrackInfoListener path.
 */
package com.ralronex.narodnamuzika;

final class Radio192233$17 implements Runnable {
	final Radio192233 outer;
	final AudioItem item;

	Radio192233$17( Radio192233 radio, AudioItem audioitem ) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog( 3 );
		outer.hideRefreshAction();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
