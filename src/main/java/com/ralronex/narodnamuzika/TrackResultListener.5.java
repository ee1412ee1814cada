/*
 * Passes a track lookup result on to the radio's showTrackInfo for the stored item.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements TrackResultTask.ResultListener {
	
	final Radio192205	radio;
	final AudioItem				item;
	
	TrackResultListener(Radio192205 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String msg, int type) {
		// Only error types -3 and -1 record the message in lastError; any other type is ignored.
		switch (type) {
			case -3:
			case -1:
				radio.lastError = msg;
				break;
		}
	}
	
}
