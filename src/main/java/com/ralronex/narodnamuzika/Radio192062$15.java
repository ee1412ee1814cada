/*
 * Listener for the stream info lookup of one item: a result is shown as that item's track info,
 * and error codes -3 and -1 store the failing URL in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192062$15 implements StreamInfoTask.TrackListener {
	final Radio192062 radio;
	final AudioItem item;
	Radio192062$15(Radio192062 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override public final void onResult(final TrackResult res) {
		radio.showTrackInfo(item, res);
	}

	@Override public final void onError(final String url, final int err) {
		switch (err) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
			default: break;
		}
	}
}
