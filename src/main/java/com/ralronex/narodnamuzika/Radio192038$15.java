/*
 * Passes each track result for its captured audio item on to Radio192038.access$2900, and records
 * selected status text on the radio.
 */
package com.ralronex.narodnamuzika;

final class Radio192038$15 implements TrackInfoDownloader.TrackListener {
	final Radio192038 radio;
	final AudioItem audioItem;

	Radio192038$15(final Radio192038 context, final AudioItem audioItem) {
		radio = context;
		this.audioItem = audioItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onResult(final TrackResult track) {
		Radio192038.access$2900(radio, audioItem, track);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onStatus(String inResult,
			int code) {
		switch (code) {
		// Codes -3 and -1 save the text in lastInfoHtml; any other code is ignored.
		case -3:
		case -1:
			radio.lastInfoHtml = inResult;
			break;
		default:
			break;
		}
		
	}
}
