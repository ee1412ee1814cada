/*
 * Receives stream-info results: track data is handed to the activity for display, while error
 * codes -3 and -1 store the returned text in the activity's lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192138$15 implements StreamInfoTask.ResultListener {
	final Radio192138 radio;
	final AudioItem item;

	Radio192138$15(Radio192138 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(TrackResult track) {
		radio.showTrackInfo (item, track);
	}

	@Override
	public final void onError(String result, final int resultCode) {
		switch (resultCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = result;
			break;
		default:
			break;
		}
	}
}
