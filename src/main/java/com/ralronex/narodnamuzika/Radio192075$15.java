/*
 * Forwards a track lookup back to Radio192075: a result is shown for the captured item, and an
 * error only keeps raw HTML for two codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192075$15 implements StreamInfoTask.TrackListener {
    final Radio192075 radio;
    final AudioItem item;

    Radio192075$15(Radio192075 radio, AudioItem item) {
            this.radio = (radio);
            this.item = (item);
    }

    @Override
    public final void onResult(TrackResult result) {
            radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String rawHtml, int error) {
            // Only codes -1 and -3 store rawHtml; any other code falls through with nothing
            // recorded, so lastBadHtml keeps its earlier value.
            switch (error) {
                    case -1:
                    case -3:
                            radio.lastBadHtml = rawHtml;
            }
    }
}
