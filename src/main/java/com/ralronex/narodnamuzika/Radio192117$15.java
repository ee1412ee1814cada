/*
 * Passes a track lookup result for one audio item to its owner, and on an error stores the bad
 * content in owner.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

/** Handler for loading track info for one of the items */
final class Radio192117$15 implements TrackInfoLoader.TrackListener {
    final Radio192117 owner;

	final AudioItem item;
	Radio192117$15(Radio192117 _owner, AudioItem item_) {
		owner = _owner;
		item = item_;
	}

	@Override public final void onResult(final TrackResult result) {
        owner.showTrackInfo(item, result);
    }
    
    @Override public final void onError(final String badContent, final int httpStatus) {
        // Only codes -3 and -1 keep the content; every other code drops it.
        switch(httpStatus) {
        case -3:
        case -1:
        	owner.lastBadHtml = badContent;
        	break;
        default: 
        	break;
        } 
    }
}
