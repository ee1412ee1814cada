/*
 * Forwards a loaded track result for one item to radio.showTrackInfo; for error codes -1 and -3 it
 * keeps the message in lastBadHtml and ignores other errors.
 */
package com.ralronex.narodnamuzika;

final class Radio192073$15 implements StreamInfoTask.TrackListener {
	final Radio192073 radio;
	final AudioItem item;
	Radio192073$15(Radio192073 radio2, AudioItem item) {
		radio = radio2;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onLoadError(String msg, int error) {
		switch (error) {
			case -1:
			case -3:
				radio.lastBadHtml = msg;
				break;
			default:
		}			
	}
}
