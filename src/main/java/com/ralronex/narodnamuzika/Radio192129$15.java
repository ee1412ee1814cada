/*
 * Receives a track lookup outcome for one AudioItem on behalf of a Radio192129: a result goes to
 * showTrackInfo, and an error with code -1 or -3 stores its HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192129$15
implements TrackInfoLookup.TrackListener {
    final /* synthetic */ Radio192129 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio192129$15(Radio192129 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // Any other code returns with nothing stored; -1 and -3 fall out of the switch.
        switch (code) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.this$0.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
}
