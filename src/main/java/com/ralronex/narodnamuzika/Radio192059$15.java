/*
 * Receives a TrackLookup result for one AudioItem and opens the track-info dialog for it; error
 * codes -3 and -1 store the message in the activity's lastHtml field, and all other codes are
 * ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192059$15 implements TrackLookup.TrackListener {

    final Radio192059 radio;
    final AudioItem item;

    Radio192059$15(final Radio192059 outer, final AudioItem item) {
        this.radio = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Radio192059.showTrackInfoDialog(radio, item, trackResult);
    }

    @Override
    public final void onError(final String msg, final int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            radio.lastHtml = msg;
            break;
        default:
        	break;
        }
    };
}
