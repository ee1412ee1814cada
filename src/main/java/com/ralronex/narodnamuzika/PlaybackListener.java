/*
 * Passes the outcome of a stream-info lookup for one audio item to the Radio192217 activity: a
 * result goes to showTrackInfo, while an error keeps the HTML only for the no-status and HTTP
 * error codes, then posts an error runnable to the UI thread.
 */
package com.ralronex.narodnamuzika;

final class PlaybackListener implements StreamInfoTask.ResultListener {

    final Radio192217 radio;
    final AudioItem item;

    PlaybackListener(final Radio192217 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int status) {
        switch (status) {
            case StreamInfoTask.ERROR_NO_STATUS:
            case StreamInfoTask.ERROR_HTTP:
                this.radio.lastBadHtml = html;
                break;
        }
        this.radio.runOnUiThread(new Radio192217.TrackInfoErrorRunnable(this.radio));
    }
}
