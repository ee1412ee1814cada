/*
 * Passes a stream info result for one AudioItem to Radio192142, and on error codes -3 or -1 stores
 * the bad7 text in its lastBad7Html field.
 */
package com.ralronex.narodnamuzika;

final class Radio192142$15 implements StreamInfoTask.ResultListener {
    private final Radio192142 radio;
    private final AudioItem item;

    Radio192142$15(Radio192142 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String bad7, int httpResponseCode) {
        // Other response codes leave lastBad7Html unchanged.
        switch(httpResponseCode) {
            case -3:
            case -1:
                // Keep the received response text
                radio.lastBad7Html = bad7;
            default:
        }
    }
}
