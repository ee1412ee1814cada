package com.ralronex.narodnamuzika;

/**
 * Passes a fetched track result to the activity and keeps the text of some errors.
 *
 */
final class TrackStreamListener
implements TrackFetcher.ResultListener {
    final Radio192167 radio;
    final AudioItem track;
    
    TrackStreamListener(Radio192167 ctx, AudioItem track) {
        radio = ctx;
        this.track = track;
    }
    
    public void onResult(TrackResult result) {
        radio.showTrackInfo(track, result);
    }

    public void onError(String html, int errorCode) {
        switch (errorCode) {
        // Only codes -3 and -1 keep the returned page text; all other errors are ignored.
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
