/*
 * Passes a track lookup result for one captured audio item to the outer object; for error codes -3
 * and -1 it keeps the error text in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192108$15 implements TrackLookup.ResultListener {
	final Radio192108 outer;
	final AudioItem item;
	Radio192108$15(Radio192108 radio, AudioItem par1) {
		outer = radio;
		item = par1;
	}
	
	@Override
	public final void onResult(TrackResult trackresult) {
		
		Radio192108.access$2900(outer, item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		switch(i) {
		// Keep the returned text for these two error codes
		case -3: 
		case -1:
			outer.lastBadHtml = s;
			break;
		// Any other code leaves lastBadHtml unchanged.
		default:
			break;
		}
	}
}
