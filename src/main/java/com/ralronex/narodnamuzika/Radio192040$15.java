/*
 * Receives the outcome of a stream-info lookup for one audio item: the expanded track result is
 * handed with the item to Radio192040.access$2900, and only for status codes -3 and -1 is the
 * supplied HTML text kept in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192040$15 implements StreamInfoTask.ResultListener {
    final Radio192040 this$0;
    final AudioItem val$item;
    
    Radio192040$15(final Radio192040 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
    public final void onExpanded(final TrackResult trackResult) {
        Radio192040.access$2900(this$0, val$item, trackResult);
    }
    
    @Override
    public final void onStatus(final String lastBadHtml, final int n) {
        switch (n) {
        case -3:
        case -1:
            this$0.lastBadHtml = lastBadHtml;
            break;
        default:
            break;
        }
    }
}
