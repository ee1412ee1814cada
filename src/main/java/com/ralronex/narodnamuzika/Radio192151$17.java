/*
 * Shows the track info dialog for the AudioItem using only its title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.ralronex.narodnamuzika;

	final class Radio192151$17
		implements Runnable
	{

		@Override
		public final void run()
		{
			// 3: the "track info task running" dialog
			owner.removeDialog(3);
			owner.resetShowTrackInfoState();
			// Unlike Radio192151$16, endShowTrackInfoProcess runs here before the fields are
			// filled.
			owner.endShowTrackInfoProcess();
			
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateCurrentListenId();
			owner.showingTrackInfo = true;
			// 2: the track info dialog
			owner.showDialog(2);
		}
		
		final Radio192151 owner;
		private final AudioItem item;

		Radio192151$17(final Radio192151 paramRadio192151, 
					   final AudioItem item)
		{
			owner = paramRadio192151;
			this.item = item;
		}
	}
