/*
 * Passes a track-info lookup's result, with the captured item, to showTrackInfo; on failure only
 * error codes -3 and -1 store the file argument in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192116$15 implements TrackInfoTask.TrackResultListener {
	final Radio192116 radio;
	final AudioItem item;

	Radio192116$15(Radio192116 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio192116.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String file, int error) {
		switch (error) {
		case -3:
		case -1:
			// For these error codes keep the failed response.
			radio.lastBadHtml = file;
			break;
		// Any other error code changes nothing.
		default:
			break;
		}
	}
}
