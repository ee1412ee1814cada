/*
 * Listens for a StreamInfoTask outcome for one track: a result goes with the track to
 * Radio192112.access$2900, while error codes -3 and -1 keep the xml in radio.lastBadHtml and other
 * codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192112$15 implements StreamInfoTask.ResultListener {
	final Radio192112 radio;
	final AudioItem track;

	Radio192112$15(Radio192112 radio, AudioItem audioitem) {
		this.radio = radio;
		track = audioitem;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio192112.access$2900(radio, track, result);
	}

	@Override
	public final void onError(String xml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = xml;
			break;
		default:
			break;
		}
	}
}
