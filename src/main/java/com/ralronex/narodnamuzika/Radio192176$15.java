/*
 * Forwards a fetched track result to the activity's showTrackInfo for the stored item, and on
 * error status -1 or -3 keeps the returned HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192176$15 implements TrackInfoTask.ResultListener {
	final Radio192176 outer;
	final AudioItem item;

	Radio192176$15(Radio192176 param, AudioItem item) {
		this.outer = param;
		this.item  = item;
	}

	//-----------------------------------------------------------------
	// ResultListener implementation
	@Override
	public final void onResult(TrackResult result) {
		 this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -1:
		case -3:
			this.outer.lastBadHtml = html;
			break;
		case -2:
		case -4:
		default:
			break;
		}
	}
}
