/*
 * Forwards a track result to the radio's loadTrackInfo with the stored AudioItem, and on error
 * keeps only certain messages.
 */
package com.ralronex.narodnamuzika;

/**
 * Call-back listener for loading of track info.
 */
final class TrackResultListener implements StreamInfoTask.TrackListener {

	final Radio192126 radio;
	final AudioItem item;
	
	TrackResultListener(Radio192126 rad, AudioItem it) {
		radio = rad;
		item = it;
	}

	@Override
	public final void onTrackResult(TrackResult res) {
		radio.loadTrackInfo(item, res);
	}

	@Override
	public final void onError(String errorMessage, int errorStatus) {
		// Only statuses -3 and -1 store the message in lastBadHtml; all others are ignored.
		switch (errorStatus) {
		case -3:
		case -1:
			radio.lastBadHtml = errorMessage;
			break;
		}
	}

}
