/*
 * Passes a track lookup's result for one audio item to the radio's showTrackInfo. For error codes
 * -3 and -1 it stores the error text in the radio's lastBadHtml; all other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class StreamTrackListener implements TrackListener {

	final AudioItem item;
	final Radio192231 radio;
	
	StreamTrackListener( Radio192231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo( item, result);
	}

	@Override
	public final void onTrackError(String errorMessage, int result) {
		// Keep the response text for these error codes
		switch( result) {
		case -3:
		case -1:
			radio.lastBadHtml = errorMessage;
		}
	}

}
