/*
 * Listens for stream info about one AudioItem: results go to Radio192068.access$2900 together with
 * the item, and error codes -3 and -1 store their message in radio.lastHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192068$15 implements StreamInfoTask.ResultListener {
    final Radio192068 radio;

    final AudioItem item;

    Radio192068$15(Radio192068 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio192068.access$2900(radio, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is ignored.
        switch (code) {
            case -3:
            case -1:
                radio.lastHtml = message;
                break;

            default:
                break;
        }
    }
}
