/*
 * Receives the stream info result for one track of the radio screen. A success is passed to
 * Radio192118.access$2900 with the radio and the track. Error codes -3 and -1 store the cause text
 * in lastBadHtml, and every other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192118$15 implements StreamInfoTask.ResultListener {
    final Radio192118 radio;
    final AudioItem track;

    Radio192118$15(Radio192118 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackResult result) {
        Radio192118.access$2900(this.radio, this.track, result);
    }

    @Override
    public final void onTrackError(String cause, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = cause;
                break;
        }
    }
}
