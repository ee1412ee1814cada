/*
 * Forwards the stream info task's callbacks for one AudioItem to Radio192052: a result goes to
 * onStreamInfoResult with that item.
 */
package com.ralronex.narodnamuzika;

final class Radio192052$15 implements StreamInfoTask.ResultListener {
	 final Radio192052 radio;
	 final AudioItem item;
	 
	Radio192052$15(Radio192052 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
    public final void onResult(TrackResult result) {
		radio.onStreamInfoResult(item, result);
	}

	@Override
	public final void onError(String html, int error) {
        // Only codes -3 and -1 store the html in radio.lastHtml; any other code leaves it
        // unchanged.
        switch (error){
        case -3:
        case -1:
        	radio.lastHtml = html;
	        break;
	     default:
	        break;
        }
	}
}
