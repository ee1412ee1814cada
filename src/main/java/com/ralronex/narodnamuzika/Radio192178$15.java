/*
 * Track listener bound to one activity and audio item: a result goes to Radio192178.showTrackInfo,
 * and error codes -1 and -3 store their message in activity.lastBadHtml, while other codes are
 * ignored.
 */
package com.ralronex.narodnamuzika;

// TrackListener implementation
final class Radio192178$15 implements TrackResultFetcher.TrackListener {
	final Radio192178 activity;
	final AudioItem item;

	Radio192178$15(Radio192178 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult) {
		Radio192178.showTrackInfo(activity, item, trackResult);
	}

	@Override
	public final void onTrackError(String errMsg, int errCode) {
		switch (errCode) {
			case -1:
			case -3: {
				activity.lastBadHtml = errMsg;
			}
			break;
		}
	}
}
