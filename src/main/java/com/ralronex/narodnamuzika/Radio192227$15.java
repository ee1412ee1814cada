/*
 * Listens for a track-result request made for one AudioItem: a result is passed to access$2900
 * with the Radio192227 instance and that item, and some errors record the failing URL on the
 * instance.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.TrackResultRequest.ResultListener;

///////////////////////////////////////////////////////////////////////////
// ResultListener for track info
///////////////////////////////////////////////////////////////////////////
final class Radio192227$15 implements ResultListener {
                    final Radio192227 this$0;
                    final AudioItem val$a;

                    Radio192227$15(Radio192227 radio192227_1, AudioItem audioitem) {
                        this$0 = radio192227_1;
                        val$a = audioitem;
                    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Radio192227.access$2900(this$0, val$a, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store s as lastFailedUrl; any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastFailedUrl = s;
                break;
            default:
                break;
        }
    }
}
