/*
 * Listener for a StreamInfoTask that hands each track result, together with the audio item
 * captured at construction, to Radio192077.access$2900, and on some errors stores the HTML on the
 * radio.
 */
package com.ralronex.narodnamuzika;

final class Radio192077$15 implements StreamInfoTask.TrackListener {
	final Radio192077 radio;
	final AudioItem audioItem;

    Radio192077$15(Radio192077 trackInfoTitle, AudioItem audioItem2) {
		this.radio = trackInfoTitle;
		this.audioItem = audioItem2;
	}

	@Override
    public final void onTrackResult(TrackResult trackResult) {
    	Radio192077.access$2900(this.radio, this.audioItem, trackResult);
    }

    @Override
    public final void onError(String newHtml, int errorCode) {
    	// Only error codes -3 and -1 keep the HTML in lastHtml; any other code is ignored.
    	switch (errorCode) {
    	case -3:
    	case -1:
    		this.radio.lastHtml = newHtml;
    		break;
    	default:
    		break;
    	}
    }
}
