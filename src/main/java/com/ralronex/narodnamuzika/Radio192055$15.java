/*
 * Passes one item's remote lookup result to radio.showTrackInfo; for error codes -3 and -1 it
 * stores the message in lastBadContent and ignores other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192055$15 implements RemoteLookup.ResultListener {
	final Radio192055 radio;
	final AudioItem item;
	
	Radio192055$15(Radio192055 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AccessResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadContent = message;
				break;
			default:
				break;
		}
	}
}
