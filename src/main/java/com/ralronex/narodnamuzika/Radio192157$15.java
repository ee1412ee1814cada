/*
 * Forwards a StreamInfoTask result for one AudioItem to radio.showTrackInfo; for error codes -3
 * and -1 it stores the message in radio.lastHtml and ignores other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192157$15 implements StreamInfoTask.ResultListener {
	final Radio192157 radio;
	final AudioItem item;
	Radio192157$15(final Radio192157 radio0, final AudioItem item0) {
		radio = radio0;
		item = item0;
	}
	@Override
	public final void onResult(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String message, final int code) {
		switch (code) {
		case -3:
		case -1:
			radio.lastHtml = message;
			// nobreak;
		default:
			break;
		}
	}
}
