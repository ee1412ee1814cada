/*
 * Receives a track lookup result for one AudioItem and passes it, with the item, to
 * Radio192115.access$2900.
 */
package com.ralronex.narodnamuzika;

final class Radio192115$15 implements TrackLookup.ResultListener
{
    final Radio192115 radio;
    final AudioItem item;
    
    Radio192115$15(Radio192115 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult trackResult)
    {
        Radio192115.access$2900(radio, item, trackResult);
    }
    
    @Override
    public final void onError(String badHtml, int code)
    {
        switch (code)
        {
            // Codes -1 and -3 keep the returned HTML in the radio's lastBadHtml field, and any
            // other code is ignored.
            case -1:
                // no break here!
            case -3:
                radio.lastBadHtml = badHtml;
                break;
        }
    }
}
