/*
 * Passes a resolved track, with the audio item captured at construction, to
 * Radio192122.access$2900, and records some resolve errors on the radio.
 */
package com.ralronex.narodnamuzika;

final class Radio192122$15 implements TrackResolver.ResultListener
{
    @Override
    public final void onResolved(TrackResult trackresult)
    {
        Radio192122.access$2900(radio, item, trackresult);
    }

    @Override
    public final void onResolveError(String s, int i)
    {
        switch (i)
        {
            // Only codes -3 and -1 store the error string in lastBadHtml; any other code leaves it
            // as it was.
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    Radio192122$15(Radio192122 radio192122, AudioItem audioitem)
    {
        radio = radio192122;
        item = audioitem;
    }

    final Radio192122 radio;
    final AudioItem item;
}
