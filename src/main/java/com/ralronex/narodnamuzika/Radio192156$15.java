/*
 * Forwards a loaded track result and the captured item to a static helper on the radio. On load
 * error codes -3 or -1 only, it keeps the returned document in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192156$15 implements StreamInfoTask.ResultListener {
	final Radio192156 radio;
	final AudioItem item;
	
	Radio192156$15(
		Radio192156 radio,
		AudioItem item
	) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoadResult(TrackResult trackResult) {
		Radio192156.access$2900(radio, item, trackResult);
	}

	@Override
	public final void onLoadError(String doc, int result) {
		switch (result) {
			case -3:
			case -1:
				radio.lastBadHtml = doc;
				break;
			default:
				break;
		}
	}
}
