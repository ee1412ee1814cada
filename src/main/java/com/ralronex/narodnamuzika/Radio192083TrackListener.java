package com.ralronex.narodnamuzika;

final class Radio192083TrackListener implements StreamInfoTask.ResultListener {
    final Radio192083 radio;
    final AudioItem item;

    Radio192083TrackListener(Radio192083 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Only errors -3 and -1 keep the message for later display. Every error closes the waiting
     * dialog with a toast (Radio192083ErrorToastRunnable).
     */
    @Override
    public final void onError(String message, int error) {
        switch (error) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_NO_STATUS:
                radio.lastErrorHtml = message;
                break;
            default:
                break;
        }
        radio.handler.post(new Radio192083ErrorToastRunnable(radio));
    }
};
