package com.ralronex.narodnamuzika;

/**
 * Callback for a track lookup of an item.
 * Shows the result, and remembers the description of some lookup errors.
 */
final class TrackStreamListener implements RadioLookup.ResultListener {
	final Radio192084 radio;
	final AudioItem item;

	TrackStreamListener(Radio192084 radio, AudioItem item) { 
		this.radio = radio;
		this.item = item;
	}

	@SuppressWarnings("boxing")
	@Override
	public final void onResult(TrackResult tr) {
		Radio192084.showTrackInfo(radio, item, tr);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onError(String description, int code) {
		// Only codes -3 and -1 keep their description in lastErrorHtml. Other codes are ignored.
		switch(code) {
		case -3:
		case -1:
			radio.lastErrorHtml = description;
			break;
		}
	}
};
