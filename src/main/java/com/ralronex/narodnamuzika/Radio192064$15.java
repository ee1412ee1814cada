/*
 * Routes one AudioItem's TrackLookup outcome back to Radio192064: a result goes to showTrackInfo
 * together with that item.
 */
package com.ralronex.narodnamuzika;

final class Radio192064$15 implements TrackLookup.ResultListener {

	final Radio192064 this$0;
	final AudioItem val$item;

	Radio192064$15(Radio192064 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastErrorMessage; any other code is dropped.
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastErrorMessage = message;
			break;
		default:
			break;
		}
	}
}
