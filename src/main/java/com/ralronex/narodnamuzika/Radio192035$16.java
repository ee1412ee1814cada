/*
 * Fills the owner's track-info fields from the lookup result, or blanks them when it is null, and
 * takes the title and description from the item. It then binds them and shows dialog 2. The fields
 * are set before bindTrackInfo so the bound values are current.
 */
package com.ralronex.narodnamuzika;

final class Radio192035$16 implements TrackInfoListener
{
	final Radio192035 owner;
	final AudioItem item;

	Radio192035$16(Radio192035 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
