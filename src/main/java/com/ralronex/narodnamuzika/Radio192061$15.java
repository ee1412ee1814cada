/*
 * Receives a TrackLookup result for one AudioItem and hands it, together with that item, to
 * Radio192061.access$2900. On error, codes -3 and -1 store the error text in radio.lastBadHtml,
 * while -2 and any other code are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192061$15 implements TrackLookup.ResultListener
{
    final Radio192061 radio;
    final AudioItem item;

    Radio192061$15(Radio192061 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio192061.access$2900(radio, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -3:    
        case -1:    
            radio.lastBadHtml = s;
            break;

        case -2:    
            break;
        }
    }
}
