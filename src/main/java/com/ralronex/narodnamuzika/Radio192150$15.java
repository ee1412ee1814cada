package com.ralronex.narodnamuzika;

// an anonymous class implementing the {@link StreamInfoTask.ResultListener} interface
final class Radio192150$15 implements StreamInfoTask.ResultListener {
    /**
     * Called when track stream info has been obtained.
     *
     * @param result Track stream info.
     */
    @Override
    public final void onStreamResolved(TrackResult result) {
        this.radio.showTrackInfo(this.track, result);
    }

    /**
     * Called when track stream info could not be obtained.
     *
     * @param message Error message.
     * @param code Error code.
     */
    @Override
    public final void onStreamError(String message, int code) {
        // only these two codes keep the message
        switch (code) {
            // Only codes -3 and -1 store the message in lastBad7Html; every other code is ignored.
            case -3:
            case -1:
                this.radio.lastBad7Html = message;
                break;
        }
    }

    Radio192150$15(Radio192150 argument1, AudioItem argument2){
        this.radio = argument1;
        this.track = argument2;
    }

    final Radio192150 radio;
    final AudioItem track;
}
