/*
 * Listener that passes a changed track result, together with the audio item captured at
 * construction, to Radio192206.access$2900. On failure it keeps the returned HTML in lastBadHtml
 * for codes -3 and -1 and ignores every other code.
 */
package com.ralronex.narodnamuzika;

final class Radio192206$15 implements StreamInfoTask.TrackListener {
	
	final Radio192206	this$0;
	final AudioItem		val$audioItem;
	
	
	Radio192206$15(Radio192206 radio192206, AudioItem audioitem) {
		
		this$0 = radio192206;
		val$audioItem = audioitem;
		
	}
	
	
	@Override
	public final void	onTrackChanged(TrackResult trackResult) {
		
		Radio192206.access$2900(this$0, val$audioItem, trackResult);
	
	}
	
	
	@Override
	public final void	onFailure(String htmlString, int htmlStringSize) {
		
		switch (htmlStringSize) {
		case -3: 
		case -1: 
			this$0.lastBadHtml = htmlString;
			break;
		}

			
	}
	
}	// Radio192206$15
