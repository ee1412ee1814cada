/*
 * Receives the result of a track lookup for one audio item and hands a successful result to
 * Radio192037.showTrackInfo.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackResolver.ResultListener;

	final class TrackStreamListener implements ResultListener {
		final Radio192037 radio;
		final AudioItem item;
		TrackStreamListener(Radio192037 radio, AudioItem item) { 
			this.radio = radio;
			this.item = item;
		} 
		@Override
		public final void onResult(TrackResult result) {
			Radio192037.showTrackInfo(radio, item, result);
		}
		@Override
		public final void onError(String source, int errorCode) {
			// Error codes -3 and -1 keep the failing source on the radio as lastBadHtml; any other
			// code changes nothing.
			switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = source;
				break;
			default:
				break;
			}
		}				
	}
