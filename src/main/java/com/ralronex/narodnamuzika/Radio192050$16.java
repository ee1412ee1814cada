/*
 * When a TrackInfo arrives for an AudioItem, removes dialog 3, clears the owner's shown track
 * info, refills its track-info fields and shows dialog 2. Title and description come from the
 * item. Artist, album and year come from the info, or are blank when it is null, and the Shoutcast
 * field is always blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192050$16 implements TrackInfoListener
{
	final Radio192050 owner;
	final AudioItem item;
	
	Radio192050$16(Radio192050 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.dismissTrackInfo();
		// show stream info
		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		// Called after the fields are set.
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}

}
