/*
 * Listener for one audio item's stream-info lookup: a resolved result goes with that item to
 * Radio192090.access$2900, an error with code -3 or -1 stores its message in lastBadHtml, and
 * other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192090$15 implements StreamInfoTask.TrackListener {
    final Radio192090 this$0;
    final AudioItem val$audioItem;
    
    Radio192090$15(Radio192090 radio, AudioItem audioItem){
	this.this$0=radio;
	this.val$audioItem=audioItem;
    }
    
    @Override
    public final void onResolved(TrackResult result){
	final Radio192090 radio=this.this$0;
	final AudioItem ai=this.val$audioItem;
	Radio192090.access$2900(radio,ai,result);
    }
    
    @Override
    public final void onError(String errMsg, int errCode){
	switch (errCode) {
	case -3:
        case -1:
	this.this$0.lastBadHtml=errMsg;
        break;
	}
    }
}
