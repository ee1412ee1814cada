/*
 * Receives the outcome of a TrackLookup for one audio item: a result is handed with that item to
 * the outer object's showTrackInfo, and raw HTML of type -3 or -1 is kept in its lastBadHtml
 * field.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackLookup.ResultListener;

final class Radio192207$15 implements ResultListener {
	final Radio192207 outer;
	final AudioItem item;

	Radio192207$15(Radio192207 radio192207, AudioItem audioItem) {
		outer = radio192207;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onHtmlReceived(String html, int type) {
		// HTML of any other type is dropped.
		switch (type) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}
}
