/*
 * Passes a stream lookup's track result, together with the stored item, on to owner.showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192223$15 implements StreamInfoTask.ResultListener {
	final Radio192223 owner;
	final AudioItem item;

	Radio192223$15(Radio192223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String errorMsg, int stage) {
		// Only errors at stage -1 or -3 keep their message in owner.lastBadHtml; other stages are
		// ignored.
		switch(stage) {
		case -1:
		case -3:
			owner.lastBadHtml = errorMsg;
			break;
		default:
			break;
		}
	}
}
