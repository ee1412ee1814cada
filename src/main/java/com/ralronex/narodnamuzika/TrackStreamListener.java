package com.ralronex.narodnamuzika;

/**
 * Receives track results for a channel of the Radio192028 activity and keeps the HTML reported with
 * certain errors on the activity.
 */
final class TrackStreamListener implements TrackConnection.TrackListener {

	final Radio192028 radio;
	final AudioItem item;

	TrackStreamListener(final Radio192028 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(final TrackResult trackResult) {
		radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String html, final int errorType) {
		// Only error types -3 and -1 record the HTML; every other type is ignored.
		switch (errorType) {
			case -3:
			case -1:
				// The latest HTML replaces any earlier value.
				radio.lastBadHtml = html;
		}
	}
}
