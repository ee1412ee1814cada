/*
 * Closes dialog 3 and shows dialog 2 with only the AudioItem's title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class Radio192193$17 implements Runnable {
	final Radio192193 this$0;
	final AudioItem val$item;

	Radio192193$17(Radio192193 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Radio192193.access$5000(this.this$0);
		// Unlike the TrackInfoListener in Radio192193$16, access$5200 runs here before the fields
		// are set, not after.
		Radio192193.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio192193.access$4800(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
