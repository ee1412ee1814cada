/*
 * Listener for a track lookup on one audio item. A resolved result is shown through the activity,
 * and a source error with status -3 or -1 stores the raw source text on the activity.
 */
package com.ralronex.narodnamuzika;

final class Radio192175$15 implements TrackResolver.TrackListener {
	final Radio192175 outer;
	final AudioItem item;

	   Radio192175$15(Radio192175 radio, AudioItem audioItem) {
		  outer=radio;
		  item=audioItem;
	   }

	   @Override
	   public final void onTrackResolved(TrackResult result) {
			outer.showTrackInfo(item, result);
	   }

	   @Override
	   public final void onSourceError(String trackHtml, int status) {
		   // Other error statuses are ignored, and no feedback is shown for them.
		   switch (status) {
		   	case -3:
		   	case -1:
		   		// keep the retrieved source text for later inspection
		   		outer.lastBadHtml = trackHtml;
		   		break;
		   	default:
		   		break;
		   }
	   }
}
