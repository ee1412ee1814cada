/*
 * When track info arrives, removes dialog 3 and fills the outer's track-info fields. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blank
 * when it is null. The text is then applied and dialog 2 is shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192233$16 implements TrackInfoListener {
	final Radio192233 outer;
	final AudioItem item;

	Radio192233$16( Radio192233 radio, AudioItem audioitem ) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo ) {
		outer.removeDialog( 3 );
		outer.hideRefreshAction();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if ( trackinfo != null ) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
