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
		radio.showTrackInfo(track, _trackResult);
	}
	@Override
	public final void onError(String _html, int _errorCode) {
		// Only codes -3 and -1 keep the HTML on the activity. Every error closes the waiting
		// dialog with a toast (Radio192103ShowUnableToGetInfoRunnable).
		switch (_errorCode) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NO_STATUS:
				radio.lastBadHtml = _html;
				break;
			default:
				break;
		}
		radio.uiHandler.post(new Radio192103ShowUnableToGetInfoRunnable(radio));
	}
}
