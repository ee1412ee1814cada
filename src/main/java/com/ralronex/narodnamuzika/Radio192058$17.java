/*
 * Shows dialog 2 for the captured AudioItem without looked-up info: only title and description are
 * filled, and every other track-info field is blanked. Unlike Radio192058$16, access$5200 runs
 * before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192058$17
	implements Runnable
{

	final Radio192058 this$0;
	final AudioItem val$audioItem;

	Radio192058$17(Radio192058 radio192058, AudioItem audioitem)
	{
		this$0 = radio192058;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio192058.access$5000(this$0);
		Radio192058.access$5200(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Radio192058.access$4800(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
