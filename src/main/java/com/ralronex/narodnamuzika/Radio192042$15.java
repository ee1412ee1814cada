/*
 * Passes a stream-info lookup for one audio item back to Radio192042: a result is shown through
 * showTrackInfo, and errors with either of two codes store the message in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192042$15 implements StreamInfoTask.TrackListener {
    final Radio192042 radio;
    final AudioItem item;

    Radio192042$15(Radio192042 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        radio.showTrackInfo(item,result);
    }
    @Override
    public final void onError(String msg, int errorCode) { switch (errorCode) {
        // Both codes fall through to the same store; any other code is ignored.
        case 0xfffffffd:
        case 0xffffffff:

        radio.lastBadHtml = msg;
        break;
    } }

}
