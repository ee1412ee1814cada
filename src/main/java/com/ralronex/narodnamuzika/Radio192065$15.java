/*
 * A result listener for a track lookup on one AudioItem: a result is handed, together with that
 * item, to showTrackInfo. Failures with code -3 or -1 keep the message string in lastBadHtml, and
 * other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192065$15 implements TrackLookup.ResultListener {
	final  Radio192065 this$0;

	Radio192065$15(Radio192065 radio192065, AudioItem audioitem) {
		this$0 = radio192065;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		this$0.showTrackInfo(val$item, trackresult);
	}

	@Override
	public final void onFailure(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}

	private final AudioItem val$item;

}
