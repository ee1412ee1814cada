/*
 * Listener bound to one Radio192132 and one AudioItem: it passes each result with that item to
 * Radio192132.access$2900, and stores an error message in lastError only for codes -3 and -1,
 * ignoring all other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192132$15
    implements StreamInfoTask.TrackListener
{

    final Radio192132 this$0;
    final AudioItem val$item;

    Radio192132$15(Radio192132 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastError = s;
            break;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio192132.access$2900(this$0, val$item, trackresult);
    }
}
