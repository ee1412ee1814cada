/*
 * Forwards a track lookup result for one audio item to the radio screen, and stores the reason
 * from failures with badness -3 or -1 in radio.lastBadHtml, ignoring every other badness value.
 */
package com.ralronex.narodnamuzika;

final class Radio192134$15 implements TrackFinder.TrackListener {
    final Radio192134 radio;
    final AudioItem item;

   Radio192134$15(final Radio192134 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String reason, final int badness) {
        switch(badness) {
        case -3:
        case -1:
            radio.lastBadHtml = reason;
            break;

        default:
            break;
        }
    }
}
