/*
 * Passes StreamInfoTask results to the Radio192159 instance it was built with. Track results go to
 * handleTrackResult together with the stored audio item. A page result code of -3 or -1 stores its
 * HTML in lastBadHtml, and any other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192159$15 implements com.ralronex.narodnamuzika.StreamInfoTask.TrackListener {
	final Radio192159 radio;
	final AudioItem audioItem;

	Radio192159$15(Radio192159 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackResult(com.ralronex.narodnamuzika.TrackResult trackResult) {
		this.radio.handleTrackResult(this.audioItem, trackResult);
	}

	@Override
	public final void onPageResult(String html, int trackResult) {
		switch (trackResult) {
			case -3:
			case -1: {
				this.radio.lastBadHtml = html;
			}
		}
	}
}
