/*
 * Passes a TrackResultLookup outcome for one AudioItem on to Radio192087: a result goes to
 * showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class TrackResultListener implements TrackResultLookup.ResultListener {

    final Radio192087 radio;
    final AudioItem item;

    TrackResultListener(final Radio192087 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String bufferedHtml, final int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored, and no
        // error handling shows anything to the user.
        switch (code) {
            case -3:
            case -1:
                radio.lastBadHtml = bufferedHtml;
                break;
            default:
                break;
        }
    }
}
