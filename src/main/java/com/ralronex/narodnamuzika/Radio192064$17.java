/*
 * Sets Radio192064's info fields from the captured AudioItem's title and URL alone, with the other
 * fields blank, in the same steps as Radio192064$16's null-info path.
 */
package com.ralronex.narodnamuzika;

final class Radio192064$17 implements Runnable {

	final Radio192064 this$0;
	final AudioItem val$item;

	Radio192064$17(Radio192064 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows the dialog with only the title and URL.
		this.this$0.removeDialog(3);
		this.this$0.dismissTrackInfoDialog();
		this.this$0.infoTitle = this.val$item.title;
		// Blanking these replaces any details left from a track shown before.
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.url;
		this.this$0.applyTrackInfo();
		this.this$0.trackInfoShown = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
