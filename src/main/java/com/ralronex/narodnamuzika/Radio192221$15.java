/*
 * Forwards a track lookup outcome for one AudioItem: a result goes to Radio192221.showTrackInfo
 * with that item, and error codes -3 and -1 store the response in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192221$15 implements TrackLookup.ResultListener {
	final Radio192221 this$0;
	final AudioItem val$item;
	
	Radio192221$15(Radio192221 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		Radio192221.showTrackInfo(this.this$0, this.val$item, result);
	}
	
	@Override
	public final void onError(String response, int code) {
		// Any other code leaves lastBadHtml unchanged.
		switch (code) {
		default:
				break;
			case -3:
			case -1:
				this.this$0.lastBadHtml = response;
				break;
		}
	}
}
