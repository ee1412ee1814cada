/*
 * Passes lookup results for one AudioItem back to the enclosing Radio192232 and keeps the error
 * message for two error codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192232$15 implements TrackInfoLookup.ResultListener {
    final Radio192232 outer;
    final AudioItem item;

    Radio192232$15(Radio192232 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio192232.access$2900(outer, item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in outer.errorMessage; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.errorMessage =
                        message;
                break;
        }
    }
}
