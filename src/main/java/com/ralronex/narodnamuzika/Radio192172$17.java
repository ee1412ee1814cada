/*
 * Opens the track info dialog for one track without any looked-up details. It closes dialog 3,
 * blanks artist, album, year and shoutcast, keeps the track's own title and description, and shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192172$17 implements Runnable
	{
		final Radio192172 this$0;
		final AudioItem val$track;
		
		Radio192172$17(final Radio192172 paramRadio192172, final AudioItem paramAudioItem)
		{
			this.this$0 = paramRadio192172;
			this.val$track = paramAudioItem;
		}
		
		@Override
		public final void run()
		{
			this.this$0.removeDialog(3);
			this.this$0.stopRefreshAnimation();
			this.this$0.clearTrackInfoDialog();
			this.this$0.trackInfoTitle = this.val$track.title;
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoShoutcast = "";
			// Only the title and description come from the track; every other field stays empty.
			this.this$0.trackInfoDescription = this.val$track.description;
			this.this$0.updateTrackInfoViews();
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
		}
	}
