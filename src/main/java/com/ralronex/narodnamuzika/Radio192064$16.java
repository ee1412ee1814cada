/*
 * Fills Radio192064's info fields from a loaded TrackInfo and the captured AudioItem, then shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192064$16 implements TrackInfoListener {

	final Radio192064 this$0;
	final AudioItem val$item;

	Radio192064$16(Radio192064 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.dismissTrackInfoDialog();
		this.this$0.infoTitle = this.val$item.title;
		// A null info blanks artist, album and genre, so details from an earlier track are
		// replaced.
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoGenre = info.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		// The comment is cleared whatever info holds.
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.url;
		this.this$0.applyTrackInfo();
		this.this$0.trackInfoShown = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
