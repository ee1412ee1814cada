/*
 * Fills the owner's track-info fields from the item and the lookup result, then refreshes the
 * image manager and shows dialog 2 in place of dialog 3. Title and description always come from
 * the item, while the shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192165$16
	implements TrackInfoListener
{
	Radio192165$16(Radio192165 owner1, AudioItem audioitem) {
		super();
		outer = owner1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.removeImageManager();
		outer.trackInfoTitle = item.title;
		// With no result, artist, album and year are set to empty strings, so no text is left over
		// from a previous track.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getTrackInfoImages();
		outer.showingTrackInfo = true;
		outer.initializeImageManager();
		outer.showDialog(2);
	}

	private final Radio192165 outer;
	private final AudioItem item;
}
