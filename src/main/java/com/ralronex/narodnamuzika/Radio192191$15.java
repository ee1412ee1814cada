/*
 * Track listener tied to one Radio192191 and one AudioItem. A result goes to
 * Radio192191.access$2900 together with both of them. An error with status -1 or -3 stores its
 * reason in radio.lastBadHtml, and any other error status is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192191$15
    implements TrackLookup.TrackListener
{

    @Override
    public final void onTrackResult( TrackResult result1 )
    {
        Radio192191.access$2900( radio, item, result1 );
    }

    @Override
    public final void onError( String reason, int errorStatus )
    {
        switch( errorStatus )
        {
        case -1: 
        case -3: 
            radio.lastBadHtml = reason;
            break;

        default:
            break;
        }
    }

    final Radio192191 radio;
    final AudioItem item;

    Radio192191$15( Radio192191 radio2, AudioItem item1 )
    {
        radio = radio2;
        item = item1;
    }
}
