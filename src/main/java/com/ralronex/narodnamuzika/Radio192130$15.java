/*
 * Passes stream info results for one audio item to the owner's showTrackInfo; on error codes -1
 * and -3 it stores the response text in the owner's lastBadHtml, and any other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192130$15 implements StreamInfoTask.ResultListener {
	final Radio192130 owner;
	final AudioItem item;
	
	Radio192130$15(Radio192130 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String response, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3: {
				this.owner.lastBadHtml = response;
				break;
			}
		}
	}
}
