/*
 * Passes track lookup results for one item to Radio192203.handleTrackResult; on error codes -3 or
 * -1 it stores the message in the radio's lastErrorHtml, and it ignores all other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192203$15 implements TrackLookup.ResultListener {
	final Radio192203 radio;
	final AudioItem item;
	Radio192203$15(final Radio192203 radio, final AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult trackResult) {
		Radio192203.handleTrackResult(this.radio, this.item, trackResult);
	}
	
	@Override
	public final void onError(final String s, final int n) {
		switch (n) {
		case -3:
		case -1: {
		this.radio.lastErrorHtml = s;
		break;
		}
		default:
		break;
		}
	}
}
