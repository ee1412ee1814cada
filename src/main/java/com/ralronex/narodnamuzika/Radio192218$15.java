/*
 * Result listener bound to a radio and an item: a result is passed to Radio192218.showTrackInfo
 * for that item, and an error with flags -3 or -1 stores its message in radio.lastBadHtml while
 * other flags are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192218$15 implements TrackResultTask.ResultListener {

	final Radio192218 radio;
	final AudioItem item;

	Radio192218$15(Radio192218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio192218.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String message, int flags) {
		switch (flags) {
		case -3:
		case -1:
			radio.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
