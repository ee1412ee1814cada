package com.ralronex.narodnamuzika;

// Receives the result of a track info lookup for the given audio item
final class Radio192147$15 implements StreamInfoTask.TrackListener {
	final Radio192147 radio;
	final AudioItem item;

	Radio192147$15(final Radio192147 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(final TrackResult result) {
		this.radio.showTrackResult(this.item, result);
	}
	
	@Override
	public final void onFailure(final String html, final int code) {
		// Only failure codes -3 and -1 keep the returned HTML; other codes are ignored.
		switch (code)
		{
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
		}
	}
}
