package com.ralronex.narodnamuzika;

final class Radio192103ResultListener implements StreamInfoTask.ResultListener {
	final Radio192103 radio;
	final AudioItem track;
	Radio192103ResultListener(Radio192103 _radio, AudioItem _track) {
		radio = _radio;
		track = _track;
	}
	@Override
	public final void onResult(TrackResult _trackResult) {
		Radio192103.access$2900(radio, track, _trackResult);
	}
	@Override
	public final void onError(String _html, int _errorCode) {
		// Only codes -3 and -1 keep the HTML on the activity; other codes are ignored.
		switch (_errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = _html;
				break;
			default:
				break;
		}
	}
}
