/*
 * Forwards a lookup result together with its AudioItem to Radio192060.access$2900, and records
 * returned html on radio only for error directions -1 and -3.
 */
package com.ralronex.narodnamuzika;

final class Radio192060$15 implements TrackLookup.ResultListener {
	final Radio192060 radio;
	final AudioItem item;


	Radio192060$15(Radio192060 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onResult(TrackResult result) {
		Radio192060.access$2900(radio, item, result);
	}

	@Override
	public final void onError(String html, int direction) {
		// Other directions leave lastBadHtml unchanged.
		switch (direction) {
			case -1:
			case -3: {
				radio.lastBadHtml = html;
				break;
			}
		}
	}
}
