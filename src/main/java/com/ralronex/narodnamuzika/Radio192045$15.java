/*
 * Passes a fetched track result for one AudioItem to the host's showTrackInfo; on error, return
 * codes -3 and -1 save the html in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192045$15 implements TrackResultFetcher.ResultListener {
	Radio192045$15(Radio192045 radio, AudioItem item) {
		this.host = radio;
		this.trackItem = item;
	}

	final Radio192045 host;
	final AudioItem trackItem;

	@Override
	public final void onResult(TrackResult result) {
		host.showTrackInfo(trackItem, result);
	}

	@Override
	public final void onError(String html, int returnCode) {
		// Any other return code is ignored, leaving lastBadHtml unchanged.
		switch (returnCode) {
		case -3:
			host.lastBadHtml = html;
			break;
		case -1:
			host.lastBadHtml = html;
			break;
		}
	}

}
