/*
 * Passes a track result, with its AudioItem, to Radio192034.showTrackInfo; on error it only keeps
 * the HTML dump.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackResultRequest.ResultListener;

final class TrackStreamListener implements ResultListener {
	final Radio192034 radio;
	final AudioItem item;

	TrackStreamListener(final Radio192034 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String htmlDump, final int errorCode) {
		// Only codes -3 and -1 store the dump in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = htmlDump;
			break;
		default:
		}
	}
}
