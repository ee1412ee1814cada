/*
 * Result listener bound to one AudioItem. A TrackResult is passed to the outer Radio192233's
 * showTrackInfo. For error codes -3 and -1 the response HTML is kept in lastBadHtml, and all other
 * codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192233$15 implements TrackInfoFetcher.ResultListener {
	final Radio192233 outer;
	final AudioItem item;

	Radio192233$15( Radio192233 radio, AudioItem audioitem ) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onResult( TrackResult trackresult ) {
		outer.showTrackInfo( item, trackresult );
	}

	@Override
	public final void onError( String html, int error ) {
		switch ( error ) {
			case -3:
			case -1:
				// Keep the response text for these error codes.
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
