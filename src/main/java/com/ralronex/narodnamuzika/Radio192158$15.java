/*
 * Passes the captured radio, the item and each track result to Radio192158.access$2900. Errors
 * with code -1 or -3 store the given HTML in the radio's lastBadHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192158$15 implements TrackResolver.TrackListener
{
	final Radio192158 radio;
	final AudioItem item;
	
	Radio192158$15(final Radio192158 this$0, final AudioItem val$item) {
		this.radio = this$0;
		this.item = val$item;
	}

	@Override
	public final void onTrackResult(final TrackResult trackResult) {
		Radio192158.access$2900(this.radio, this.item, trackResult);
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int n) {
		switch (n) {
		case -1:
		case -3: {
			this.radio.lastBadHtml = lastBadHtml;
		}
		}
	}
}
