/*
 * When track info arrives, it closes dialog 3, stops the refresh animation and resets the track
 * info dialog. It then fills the activity's trackInfo fields from the track and the info,
 * refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192172$16 implements TrackInfoListener
	{
		final Radio192172 this$0;
		final AudioItem val$track;
		
		Radio192172$16(final Radio192172 paramRadio192172, final AudioItem paramAudioItem)
		{
			this.this$0 = paramRadio192172;
			this.val$track = paramAudioItem;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo paramTrackInfo)
		{
			this.this$0.removeDialog(3);
			this.this$0.stopRefreshAnimation();
			this.this$0.clearTrackInfoDialog();
			this.this$0.trackInfoTitle = this.val$track.title;
			// A null info still opens the dialog, with artist, album and year left blank.
			if (paramTrackInfo != null)
			{
				this.this$0.trackInfoArtist = paramTrackInfo.artist;
				this.this$0.trackInfoAlbum = paramTrackInfo.album;
				this.this$0.trackInfoYear = paramTrackInfo.year;
			}
			else
			{
				this.this$0.trackInfoArtist = "";
				this.this$0.trackInfoAlbum = "";
				this.this$0.trackInfoYear = "";
			}
			this.this$0.trackInfoShoutcast = "";
			this.this$0.trackInfoDescription = this.val$track.description;
			// The views are updated before showingTrackInfo is set and the dialog is shown.
			this.this$0.updateTrackInfoViews();
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
		}
	}
