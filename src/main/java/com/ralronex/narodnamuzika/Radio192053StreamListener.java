/*
 * Forwards stream lookup results for one audio item to the activity: a track result goes to
 * showTrackInfo, while for error codes -3 and -1 the error text is kept in lastBadHtml and other
 * codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192053StreamListener implements StreamInfoTask.ResultListener {
    final Radio192053 activity;
    final AudioItem item;

    Radio192053StreamListener(Radio192053 radio192053, AudioItem audioItem)
    {
        activity = radio192053;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult)
    {
        activity.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i) {
            default: break;

            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }
}
