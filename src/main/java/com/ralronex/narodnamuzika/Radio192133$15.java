/*
 * Callback for a track lookup on one AudioItem: a result goes to the owning Radio192133 to
 * display, error codes -3 and -1 store the error text in its lastBadHtml field, and every other
 * code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192133$15 implements TrackLookup.ResultListener
{

    @Override
    public final void onResult(TrackResult trackresult)
    {
        radio.showTrackInfo(audioItem, trackresult);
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
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio192133 radio;
    final AudioItem audioItem;

    Radio192133$15(Radio192133 radio192133, AudioItem audioitem)
    {
        radio = radio192133;
        audioItem = audioitem;
        
    }
}
