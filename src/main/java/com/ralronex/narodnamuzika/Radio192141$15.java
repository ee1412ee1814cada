/*
 * Result listener tied to one Radio192141 and one track. A result is handed to
 * Radio192141.access$2900 together with the track. On error, the HTML is kept in lastBadHtml only
 * for exit codes -3 and -1, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192141$15 implements TrackResultRequest.ResultListener {
    final Radio192141 this$0;
    final AudioItem val$track;

    Radio192141$15(Radio192141 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$track = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio192141.access$2900(this.this$0, this.val$track, result);
    }

    @Override
    public final void onError(String html, int exitCode) {
        switch (exitCode) {
            case -3: 
            case -1: 
                this.this$0.lastBadHtml = html;
                break;
            default: 
                break;
        }
    }
}
