/*
 * Listener for a track-result fetch for one AudioItem: a result goes with that item to
 * Radio192086.access$2900, and an error with code -3 or -1 stores its text in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192086$15
  implements TrackResultFetcher.ResultListener
{
  final Radio192086 this$0;
  final AudioItem val$item;

  Radio192086$15(Radio192086 paramRadio192086, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio192086;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackResult paramTrackResult)
  {
    Radio192086.access$2900(this.this$0, this.val$item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // -2 and any unlisted code return with no change; -3 and -1 fall out of the switch to the
    // store below.
    switch (paramInt) {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
