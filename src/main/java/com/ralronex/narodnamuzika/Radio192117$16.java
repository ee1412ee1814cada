/*
 * Handles a finished track-info lookup for one item: it closes dialog 3 and the progress
 * indicator, fills the owner's track-info fields from the item and the result, marks the info as
 * showing, refreshes the view and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

/** Successfully obtained track info */
final class Radio192117$16 implements TrackInfoListener {
	final Radio192117 owner;

	final AudioItem item;
	Radio192117$16(Radio192117 _owner, AudioItem item_) {
		owner = _owner;
		item = item_;
	}

	@Override
	public final void onSuccess(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
                owner.trackInfoTitle = item.title;
                // A null result is handled like a lookup with no data: artist, album and year
                // become empty strings, while title and description still come from the item.
                if (trackInfo!=null) {
                        owner.trackInfoArtist = trackInfo.artist;
                        owner.trackInfoAlbum = trackInfo.album;
                        owner.trackInfoYear = trackInfo.year;
                } else {
                        owner.trackInfoArtist = "";
                        owner.trackInfoAlbum = "";
                        owner.trackInfoYear = "";
                }
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.prepareTrackInfo();
                owner.showingTrackInfo = true;
                owner.refreshTrackInfoView();
                owner.showDialog(2);
	}
}
