/*
 * Fills the activity's track info fields from a TrackInfo for one AudioItem, then shows dialog 2;
 * dialog 3 is removed and the refresh action hidden first.
 */
package com.ralronex.narodnamuzika;

final class Radio192221$16 implements TrackInfoListener {
	final Radio192221 this$0;
	final AudioItem val$item;
	
	Radio192221$16(Radio192221 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Radio192221.hideRefreshAction(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info blanks artist, album and year, so values left from an earlier track are not
		// shown.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// Every field is assigned before updateTrackInfoState and refreshTrackInfoView run, and
		// the dialog opens last.
		Radio192221.updateTrackInfoState(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio192221.refreshTrackInfoView(this.this$0);
		this.this$0.showDialog(2);
	}
}
