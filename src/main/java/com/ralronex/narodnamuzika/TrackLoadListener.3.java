/*
 * Passes a parsed track result to the radio's onTrackLoaded. On error, only codes -1 and -3 store
 * the html in lastErrorHtml; any other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class TrackLoadListener implements TrackResultParser.ResultListener {
	
	final Radio192136 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio192136 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final  void onResult(TrackResult result) {
		radio.onTrackLoaded(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastErrorHtml = html;
				break;
		}
	}

}
