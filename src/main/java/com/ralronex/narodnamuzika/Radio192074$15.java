/*
 * Hands track-fetch outcomes for one captured AudioItem back to its Radio192074; results are
 * forwarded with the item to a static Radio192074 method.
 */
package com.ralronex.narodnamuzika;

final class Radio192074$15 implements TrackFetcher.TrackListener
{
    final Radio192074 radio;
    final AudioItem val$item;
	
	Radio192074$15(Radio192074 radio1, AudioItem audioitem)
    {
    	radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult result)
    {
        Radio192074.access$2900(radio, val$item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message in lastHtml; any other code is ignored.
        switch(i)
        {
        case -1: 
        case -3: 
            radio.lastHtml = s;
            break;
        }
    }
}
