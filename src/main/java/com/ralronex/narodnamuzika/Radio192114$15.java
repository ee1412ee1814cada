/*
 * Listens for the result of one track lookup for one item. A result is handed, together with the
 * item, to the activity's displayTrack. Error text is kept in lastBadHtml only for codes -3 and
 * -1; any other code is dropped.
 */
package com.ralronex.narodnamuzika;

final class Radio192114$15 implements TrackFetcher.TrackListener
{
    final Radio192114 activity;
    final AudioItem item;

    Radio192114$15(Radio192114 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(TrackResult trackResult) {
        this.activity.displayTrack(this.item, trackResult);
    }
    @Override
    public final void onError(String s, int i) {
        // keep the received text for these error codes
        switch(i) {
        case -3:
        case -1:
            this.activity.lastBadHtml = s;
            break;
        default:
            break;
        }
    }
}
