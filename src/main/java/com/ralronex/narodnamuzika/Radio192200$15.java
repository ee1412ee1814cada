/*
 * Passes the stream-resolution result for the captured AudioItem back to Radio192200; only errors
 * with code -3 or -1 are kept, their message going to lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192200$15 implements StreamResolver.TrackListener { 

final Radio192200 radio;
final AudioItem item;
	Radio192200$15(Radio192200 radio2, AudioItem audioItem) {
		radio = radio2;
		item = audioItem;
	}
	@Override
	public final void onStreamResolved(TrackResult result) {
		Radio192200.access$2900(radio, item, result);
	}
	@Override
	public final void onResolveError(String msg, int code) {
		switch(code) {
		case -3:
		case -1:	
			radio.lastBadHtml = msg;
			break;
		}
	}
}
