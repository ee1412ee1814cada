/*
 * Receives stream results for one audio item and passes each ready track to the radio's
 * showTrackInfo. For status -3 or -1 it stores the HTML in lastBadHtml and ignores other statuses.
 */
package com.ralronex.narodnamuzika;

/*package*/ final class Radio192174$15 implements StreamInfoTask.ResultListener {
	final Radio192174 radio;
	final AudioItem item;
	
	/*package*/ Radio192174$15( Radio192174 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;		
	}
	
	@Override
	public final void onTrackReady( TrackResult result ) {
		radio.showTrackInfo( item, result );
	}
	
	@Override
	public final void onStatusChanged( String html, int status ) {
		switch ( status ) {
			case -3 :
			case -1 :
				radio.lastBadHtml = html;
				break;
		}
	}
}
