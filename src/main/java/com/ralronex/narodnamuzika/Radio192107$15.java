/*
 * Relays stream-info results for one track back to Radio192107. Statuses -1 and -3 store their
 * text in lastBad7Html, and other statuses are ignored. Each track result is passed to access$2900
 * together with the captured track.
 */
package com.ralronex.narodnamuzika;

final class Radio192107$15 implements StreamInfoTask.TrackListener
{
    final Radio192107 this$0;
    final AudioItem val$track;

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
            default:
                return;

            case -1:
            case -3:
                this$0.lastBad7Html = s;
                break;
        }
    }

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        Radio192107.access$2900(this$0, val$track, trackresult);
    }

    Radio192107$15(Radio192107 radio192107, AudioItem track)
    {
        this$0 = radio192107;
        val$track = track;
    }
}
