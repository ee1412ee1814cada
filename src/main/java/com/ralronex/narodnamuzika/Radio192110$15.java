/*
 * Listener for one AudioItem lookup: a result is passed with radio and item to
 * Radio192110.access$2900, and an error stores its message in radio.lastBadHtml only for codes -3
 * and -1.
 */
package com.ralronex.narodnamuzika;

final class Radio192110$15
  implements TrackLookup.ResultListener
{
    
    final Radio192110 radio;
    final AudioItem item;
    
    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio192110.access$2900(radio, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            radio.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    Radio192110$15(Radio192110 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
