/*
 * Listens for a track lookup on behalf of a Radio192172 and one track. A result shows that track's
 * info. Failure codes -3 and -1 store the failure string in lastBadHtml, and all other codes are
 * ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192172$15 implements TrackLookup.ResultListener
	{
		final Radio192172 this$0;
		final AudioItem val$track;
		
		Radio192172$15(final Radio192172 paramRadio192172, final AudioItem paramAudioItem)
		{
			this.this$0 = paramRadio192172;
			this.val$track = paramAudioItem;
		}
		
		@Override
		public final void onResult(final TrackResult paramTrackResult)
		{
			this.this$0.showTrackInfo(this.val$track, paramTrackResult);
		}
		
		@Override
		public final void onFailure(final String paramString, final int paramInt)
		{
			// Only these two codes keep the string; any other failure code returns without
			// changing anything.
			switch (paramInt)
			{
			default:
				return;
			case -3:
			case -1:
				this.this$0.lastBadHtml = paramString;
				return;
			}
		}
	}
