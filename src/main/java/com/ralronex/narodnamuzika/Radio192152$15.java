/*
 * Passes track-lookup results for one audio item to the Radio192152 screen. For a lookup error
 * with reason -1 or -3, the returned HTML is kept in lastBadHtml; other reasons are ignored.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackLookup.TrackListener;

final class Radio192152$15 implements TrackListener {
	
	final Radio192152 radio;
	final AudioItem item;

	Radio192152$15(final Radio192152 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackError(
			final String trackHTML, final int reason) {
		switch (reason) {
		case -1:
		case -3:
			radio.lastBadHtml = trackHTML;
			break;
		}
	}
}
