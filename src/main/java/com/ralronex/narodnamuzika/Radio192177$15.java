/*
 * Passes a track result for one audio item to Radio192177.handleTrackResult; on failure it stores
 * the reported HTML in the radio's lastBadHtml field, but only for codes -3 and -1.
 */
package com.ralronex.narodnamuzika;

final class Radio192177$15 implements StreamInfoTask.TrackListener
{
    final Radio192177 radio;
    final AudioItem item;

    Radio192177$15(final Radio192177 radio, final AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackResult trackResult)
    {
        Radio192177.handleTrackResult(this.radio, this.item, trackResult);
    }

    @Override
    public final void onFailure(final String lastBadHtml, final int n)
    {
        // Any other failure code is ignored, leaving an earlier lastBadHtml in place.
        switch (n)
        {
            case -3:
            case -1:
                this.radio.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
