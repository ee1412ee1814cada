/*
 * Passes a stream-info result for one audio item to the activity's showTrackInfo; on error it runs
 * NoTrackHandler inline, and for HTTP or no-status errors keeps the error string in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class StreamInfoCallback implements StreamInfoTask.ResultListener {

	final Radio192196 activity;
	final AudioItem audioItem;

	StreamInfoCallback(Radio192196 aActivity, AudioItem aItem) {
		activity = aActivity;
		audioItem = aItem;
	}

	@Override
	public final void onResult(TrackResult trackInfo) {		
		activity.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String errorString, int errorCode) {
		// The lookup failed: the waiting dialog closes with a toast (the result follows).
		new NoTrackHandler(activity).run();
		switch (errorCode) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NO_STATUS:
				activity.lastBadHtml = errorString;
		}
	}

}
