/*
 * Shows track info using only the item, replacing dialog 3 with dialog 2. Every lookup field is
 * cleared to an empty string, and the image manager is recreated before the images are fetched.
 */
package com.ralronex.narodnamuzika;

final class Radio192165$17
	implements Runnable
{
	Radio192165$17(Radio192165 owner1, AudioItem audioitem) {
		super();
		outer = owner1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.removeImageManager();
		outer.initializeImageManager();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getTrackInfoImages();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Radio192165 outer;
	private final AudioItem item;
}
