/*
 * Receives the StreamInfoTask outcome for one item: a result goes to showTrackInfo, and an error
 * closes the waiting dialog with a toast.
 */
package com.ralronex.narodnamuzika;

final class Radio192123TrackListener implements StreamInfoTask.ResultListener {

	final Radio192123 radio;
	final AudioItem item;
	
	Radio192123TrackListener(Radio192123 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult track) {
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String bad_html, int err) {
		// The lookup failed: the waiting dialog closes with a toast (the result follows).
		new Radio192123TrackInfoErrorRunnable(radio).run();
		// Only HTTP and no-status errors store the returned HTML in lastBadHtml; other codes leave
		// the previous value.
		switch (err) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NO_STATUS: {
				radio.lastBadHtml = bad_html;
			}
			break;
			default:
				break;
		}
		
	}
}
