/*
 * Passes each track result, together with the bound radio and item, to Radio192063.access$2900,
 * and stores the html of failed requests on the radio.
 */
package com.ralronex.narodnamuzika;

final class Radio192063$15 implements StreamInfoTask.TrackListener {
	final Radio192063 radio;
	final AudioItem item;

	Radio192063$15(Radio192063 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio192063.access$2900(this.radio, this.item, result);
	}

	// Keeps the html of the failed request for status -1 and -3
	@Override
	public final void onStatus(String html, int status) {
		// Any other status leaves lastBadHtml unchanged.
		switch(status) {
		case -1: { 
			radio.lastBadHtml = html;
			break;
		}
		case -3: {
			radio.lastBadHtml = html;
			break;
		}
		}
	}
}
