/*
 * Receives the outcome of a StreamInfoTask for one AudioItem: a result goes to the owning
 * Radio192226 to be shown, and the message of certain errors is kept on it.
 */
package com.ralronex.narodnamuzika;

final class Radio192226$15 implements StreamInfoTask.ResultListener {

	final Radio192226 outer;
	private final AudioItem item;

	Radio192226$15(Radio192226 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int error) {
		// error codes -3 and -1 both keep the message
		switch (error) {
		case -3:
		case -1:
			outer.lastBadHtml = message;
			break;
		// Any other error code is dropped without changing the outer object.
		default:
			break;
		}
	}
}
