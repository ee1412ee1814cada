/*
 * Fills the Radio192193 track-info fields for one AudioItem once lookup ends, then replaces dialog
 * 3 with dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192193$16 implements TrackInfoListener {
	final Radio192193 this$0;
	final AudioItem val$item;

	Radio192193$16(Radio192193 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		Radio192193.access$5000(this.this$0);
		this.this$0.trackInfoTitle = val$item.title;
		// With no info, artist, album and year are blanked rather than kept from an earlier track;
		// title and description always come from the item.
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		Radio192193.access$4800(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio192193.access$5200(this.this$0);
		this.this$0.showDialog(2);
	}
}
