/*
 * Once info arrives, removes dialog 3 and fills the activity's track-info fields for the captured
 * AudioItem, then shows dialog 2 with showingTrackInfo set. Title and description always come from
 * the AudioItem, and artist, album and year come from the TrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192058$16 implements TrackInfoListener
{
	final Radio192058 this$0;
	final AudioItem val$audioItem;

	Radio192058$16(Radio192058 radio192058, AudioItem audioitem)
	{
		this$0 = radio192058;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Radio192058.access$5000(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blanked rather than
		// left from an earlier track.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} 
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Radio192058.access$4800(this$0);
		this$0.showingTrackInfo = true;
		Radio192058.access$5200(this$0);
		this$0.showDialog(2);
	}
}
