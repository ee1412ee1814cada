/*
 * Runnable that shows the track-info dialog for one item with only its title and description.
 * Artist, album, year and shoutcast are left blank, and it takes the same display steps as
 * Radio192175$16 with no lookup result.
 */
package com.ralronex.narodnamuzika;

final class Radio192175$17 implements Runnable {
	final Radio192175 outer;
	final AudioItem item;

	Radio192175$17(Radio192175 radio, AudioItem audioItem) {
		outer=radio;
		item=audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";			
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoLayout();
		outer.showDialog(2);
	}
}
