/*
 * Passes StreamInfoTask results on to the owner, using the item captured at construction; an error
 * only stores the returned text for some codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192201ResultListener implements StreamInfoTask.ResultListener {

	final Radio192201 owner;
	final AudioItem item;

	Radio192201ResultListener(final Radio192201 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int result) {
		// For these result codes remember the returned text.
		switch (result) {
		// Other codes are ignored, and lastBadHtml keeps its earlier value.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
