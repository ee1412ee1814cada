/*
 * Fetcher callback that hands a track result to the owner for display; on error codes -3 and -1 it
 * stores the returned HTML in owner.lastBadHtml, and all other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class StreamInfoResultListener implements StreamInfoFetcher.ResultListener {
	final Radio192089 owner;
	final AudioItem item;
	
	StreamInfoResultListener(Radio192089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
