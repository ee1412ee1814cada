/*
 * Fills the owner's track info fields from a TrackInfo result and the AudioItem, then closes the
 * task dialog and opens the track info dialog.
 */
package com.ralronex.narodnamuzika;

	final class Radio192151$16
		implements TrackInfoListener
	{

		@Override
		public final void onTrackInfo(final TrackInfo res)
		{
			// 3: the "track info task running" dialog
			owner.removeDialog(3);
			owner.resetShowTrackInfoState();
			
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year set to empty
			// strings.
			if (res != null) {
				owner.trackInfoArtist = res.artist;
				owner.trackInfoAlbum = res.album;
				owner.trackInfoYear = res.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// The shoutcast field is blanked on both branches.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateCurrentListenId();
			owner.showingTrackInfo = true;
			owner.endShowTrackInfoProcess();
			// 2: the track info dialog
			owner.showDialog(2);
		}

		final Radio192151 owner;
		private final AudioItem item;

		Radio192151$16(final Radio192151 paramRadio192151, 
					   final AudioItem item)
		{
			owner = paramRadio192151;
			this.item = item;
		}
	}
