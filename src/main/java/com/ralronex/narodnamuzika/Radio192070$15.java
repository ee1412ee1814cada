/*
 * Relays a stream-info task's outcome for one audio item to the Radio192070 instance: results go
 * to Radio192070.access$2900, and some error texts are kept.
 */
package com.ralronex.narodnamuzika;

// anonymous inner class for the track listener callback
final class Radio192070$15 implements StreamInfoTask.TrackListener
{
    final AudioItem audioItem;
    final Radio192070 radio;

    Radio192070$15(Radio192070 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Radio192070.access$2900(radio, audioItem, trackResult);
    }

    @Override
    public final void onError(String bytes, int errorCode) {
        // Only codes -3 and -1 store the text in lastBad7Html; any other code is ignored, leaving
        // the earlier value.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBad7Html = bytes;
                break;
            default:
                break;
        }
    }
}
