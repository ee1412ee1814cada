/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast blanked; the steps and their order match Radio192221$16 given a null
 * TrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192221$17 implements Runnable {
	final Radio192221 this$0;
	final AudioItem val$item;
	
	Radio192221$17(Radio192221 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio192221.hideRefreshAction(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio192221.updateTrackInfoState(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio192221.refreshTrackInfoView(this.this$0);
		this.this$0.showDialog(2);
	}
}
