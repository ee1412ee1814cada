/*
 * Callback run when track info for one item has loaded. It closes dialog 3 and the refresh
 * progress, then fills the activity's track-info fields and opens dialog 2. Artist, album and year
 * come from the info, with the item supplying title and description.
 */
package com.ralronex.narodnamuzika;

final class Radio192175$16 implements TrackInfoListener {
	final Radio192175 outer;
	final AudioItem item;

	Radio192175$16(Radio192175 radio, AudioItem audioItem) {
		  outer=radio;
		  item=audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blank.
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
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoLayout();
		outer.showDialog(2);
	}
}
