/*
 * Receives stream info for one AudioItem and passes success to the owner's handleStreamInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192080$15 implements StreamInfoTask.ResultListener {
	final Radio192080 owner;
	final AudioItem item;

	Radio192080$15(final Radio192080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		owner.handleStreamInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Codes -1 and -3 store the html and then fall through to the next break; all other codes,
		// including unlisted ones, are ignored.
		switch (code) {
			case 0:
				break;
			case -1:
				owner.lastBadHtml = html;
			case -2:
				break;
			case -3:
				owner.lastBadHtml = html;
			case -4:
				break;
			default:
				break;
		}
	}
}
