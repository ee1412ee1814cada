/*
 * Listener that passes a ready TrackResult, along with the AudioItem it was created for, to
 * Radio192105 through access$2900. It also stores the status data in radio.lastBadHtml when the
 * status is -1 or -3.
 */
package com.ralronex.narodnamuzika;

final class Radio192105$15 implements TrackResultFetcher.ResultListener {
	final Radio192105 radio;
	final AudioItem item;

	Radio192105$15(Radio192105 paramRadio192105, AudioItem item) {
		this.radio = paramRadio192105;
		this.item = item;
	}

	@Override
	public final void onPlaylistReady(final TrackResult result) {
		Radio192105.access$2900(radio, item, result);
		
	}

	@Override
	public final void onStatusChanged(String data, int status) {
		// Any other status value is ignored.
		switch (status) {
		case -1:
		case -3:
			this.radio.lastBadHtml = data;
			break;
		}
	}

}
