/*
 * Forwards track results for its AudioItem to Radio192137 through access$2900. When the status is
 * -3 or -1, it stores the url in lastErrorHtml and ignores all other statuses.
 */
package com.ralronex.narodnamuzika;

final class Radio192137TrackListener implements StreamInfoTask.TrackListener {
	final Radio192137 radio;
	final AudioItem item;
	
	Radio192137TrackListener(Radio192137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(TrackResult track) {
		Radio192137.access$2900(this.radio, item, track);
	}

	@Override
	public final void onStatus(String url, int status) {
		switch (status) {
		case -3:
		case -1:
			this.radio.lastErrorHtml = url;
			break;
		default:
			break;
		}
	}
}
