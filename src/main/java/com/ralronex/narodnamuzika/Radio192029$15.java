/*
 * Listener for a single AudioItem. A track result is passed, together with that item, to the outer
 * handleTrackResult. An error with code -3 or -1 stores its message string in the outer
 * lastBadHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192029$15 implements StreamInfoTask.TrackListener
{
	final Radio192029 outer;
	final AudioItem item;

	Radio192029$15(Radio192029 outer, AudioItem paramAudioItem)
	{
	this.outer = outer;
    item = paramAudioItem;
    }

    @Override
    public final void onTrackResult(TrackResult paramTrackResult)
    {
        outer.handleTrackResult(item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        switch (paramInt)
        {
        case -3:
        case -1:
            outer.lastBadHtml = paramString;
        default:
            return;
        }
    }
}
