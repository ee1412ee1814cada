/*
 * Receives track info for one AudioItem and fills the activity's track-info fields, then opens
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192065$16 implements TrackInfoListener {
	final  Radio192065 this$0;

	Radio192065$16(Radio192065 radio192065, AudioItem audioitem) {
		this$0 = radio192065;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed and the refresh action hidden before showing the result.
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year blank. Title and description always come
		// from the item.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.stopRefreshAnimation();
		this$0.showDialog(2);
	}

	private final AudioItem val$item;

}
