/*
 * Forwards stream-info results for one item to the radio and keeps the error text of codes -3 and
 * -1 in lastBadHtml; other error codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192044$15 implements StreamInfoTask.TrackListener {

	/*package*/ final Radio192044 radio;
	
	/*package*/ final AudioItem item;
	
	/*package*/ Radio192044$15(
			Radio192044 radio,
			AudioItem item
	) {
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult result) {
		radio.updateTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String errorText, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = errorText;
			break;
		default:
			break;
		}
	}
}
