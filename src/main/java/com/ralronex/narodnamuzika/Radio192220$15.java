/*
 * Passes a track lookup result, with the stored item, to the activity for display. On error codes
 * -3 or -1 it keeps the raw response in lastBadHtml and ignores other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192220$15 implements TrackLookup.Callback {

    final AudioItem item;
    final Radio192220 activity;

	Radio192220$15(final Radio192220 _activity, final AudioItem _item) {
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onTrackResult(final TrackLookupResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackError(final String response, final int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = response;
			break;
		}
	}

}
