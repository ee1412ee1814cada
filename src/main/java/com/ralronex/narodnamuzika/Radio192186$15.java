/*
 * Listener given to a StreamInfoTask for one AudioItem. A ready track is passed to Radio192186
 * with that item, and status actions -3 and -1 store their message in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192186$15 implements StreamInfoTask.ResultListener
{
    final Radio192186 radio;
    final AudioItem item;
    
    Radio192186$15(Radio192186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackReady(TrackResult result)
    {
        Radio192186.access$2900(radio, item, result);
    }

    @Override
    public final void onStatusChanged(String message, int action)
    {
        switch (action)
        {
        default:
            break;
    
        case -3:
        case -1:
            radio.lastBadHtml = message;
            break;
        }
    }
}
