/*
 * Listener for one AudioItem's stream lookup. It passes results to a Radio192113 helper together
 * with that item, and records the error string on the radio for some error codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192113$15 implements StreamInfoTask.ResultListener {

    final Radio192113 radio;
    final AudioItem item;

    Radio192113$15(Radio192113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Radio192113.access$2900(radio, item, trackResult);
    }

    @Override
    public final void onError(String string, int errorNum) {
        // Only codes -3 and -1 store the string in lastBadHtml; every other code is ignored.
        switch (errorNum) {
            case -3:
            case -1:
                radio.lastBadHtml = string;
                break;
        }
    }
}
