/*
 * Receives the StreamInfoTask outcome for one audio item: a result is passed with that item to
 * Radio192104.showTrackInfo, while an error posts Radio192104TrackInfoErrorRunnable through the
 * activity's handler, so the dialog and toast work runs on that handler's thread.
 */
package com.ralronex.narodnamuzika;

final class Radio192104TrackListener implements StreamInfoTask.ResultListener {
    final Radio192104 radio;
    final AudioItem audioItem;

    Radio192104TrackListener(Radio192104 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult cr) {
        radio.showTrackInfo(audioItem, cr);
    }

    /**
     * Only codes -3 and -1 store the string. Every error closes the waiting dialog with a toast
     * (Radio192104TrackInfoErrorRunnable).
     */
    @Override
    public final void onError(String string, int i) {
        switch (i) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_NO_STATUS:
                // Other error codes leave lastBad7Html holding its earlier value.
                radio.lastBad7Html = string;
                break;

            default:
                break;
        }
        radio.handler.post(new Radio192104TrackInfoErrorRunnable(radio));
    }
}
