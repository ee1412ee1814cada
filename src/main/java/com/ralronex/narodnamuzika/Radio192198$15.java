/*
 * Callback tying one track fetch to its AudioItem: a result goes, with the radio and item, to
 * Radio192198.access$2900, while an error keeps the page text in lastBadHtml only for the codes
 * noted below and otherwise does nothing.
 */
package com.ralronex.narodnamuzika;

final class Radio192198$15 implements TrackFetcher.TrackListener {
        final Radio192198 radio;
        final AudioItem item;

        Radio192198$15(Radio192198 radio, AudioItem item) {
                this.radio = radio;
                this.item = item;
        }

        @Override
        public final void onTrackResult(TrackResult result) {
                Radio192198.access$2900(radio, item, result);
        }

        @Override
        public final void onError(String pageContent, int errorCode) {
                // keep the returned text for error codes -1 and -3
                switch (errorCode) {
                        case -1:
                        case -3:
                                // Each such error overwrites the text kept from any earlier one.
                                radio.lastBadHtml = pageContent;
                                break;
                        default:
                        break;
                }

        }
}
