package com.ralronex.narodnamuzika;

/**
 * Receives the result of a track info lookup for an audio item.
 */
final class Radio192204$15 implements TrackInfoReader.ResultListener {
	final  AudioItem item;
	final Radio192204 outer;
	Radio192204$15(Radio192204 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final TrackResult result) {
		// Hands the result and the item back to the enclosing activity through its accessor.
		Radio192204.access$2900(this.outer, this.item, result);
	}
	
	@Override
	public final void onError(final String html, final int error) {
		// Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				// Remember the returned HTML for these errors
				this.outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
