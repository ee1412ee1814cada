/*
 * Passes a track result to radio.showTrackInfo together with the item it was created for, and
 * stores the error text for status -3 or -1.
 */
package com.ralronex.narodnamuzika;

final class TrackStreamListener implements StreamInfoTask.TrackListener {
    final Radio192210 radio;
    final AudioItem item;

    TrackStreamListener(Radio192210 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

    @Override
	public final void onStatus(String errorMessage, int status) {
		// Only these two error statuses keep the received text
		switch(status) {
            case -3:
            case -1: {
                // Later calls overwrite this value; statuses other than these two leave it
                // unchanged.
                radio.lastBadHtml = errorMessage;
                break;
            }
        }
    }
}
