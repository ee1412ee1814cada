/*
 * Listens for the track lookup for one AudioItem in a Radio192039: a loaded result is passed with
 * the radio and the item to Radio192039.access$2900.
 */
package com.ralronex.narodnamuzika;

final class Radio192039$15 implements StreamInfoTask.TrackListener {
    Radio192039$15(Radio192039 radio192039, AudioItem audioitem)
    {
        radio = radio192039;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        Radio192039.access$2900(radio, item, trackresult);
    }

    @Override
    public final void onLoadingFailed(String s, int i)
    {
        // Only failure codes -1 and -3 keep the message in radio.lastBad7Html; every other code is
        // ignored.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBad7Html = s;
            break;
        }
    }

    final Radio192039 radio;
    final AudioItem item;
}
