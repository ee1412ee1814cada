/*
 * Forwards a track lookup result for one AudioItem to Radio192148.access$2900, and on some errors
 * records the message on the owner.
 */
package com.ralronex.narodnamuzika;

final class Radio192148$15
    implements TrackLookup.TrackListener
{
    Radio192148$15(Radio192148 radio192148, AudioItem audioitem)
    {
        owner = radio192148;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio192148.access$2900(owner, audioItem, trackresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 store the message in lastBadHtml; -2 and every other code return
        // without touching it.
        switch (code)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = message;
            break;
        }
    }

    final Radio192148 owner;
    final AudioItem audioItem;
}
