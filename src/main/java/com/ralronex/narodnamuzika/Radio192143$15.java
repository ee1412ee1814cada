/*
 * Receives the outcome of a stream-info lookup for one audio item and passes a track result, with
 * that item, to the outer object's getTrackInfo2.
 */
package com.ralronex.narodnamuzika;

final class Radio192143$15
  implements StreamInfoTask.TrackListener
{
  final Radio192143 this$0;
  final AudioItem val$item;

  Radio192143$15(Radio192143 paramRadio192143, AudioItem paramAudioItem)
  {
    this$0 = paramRadio192143;
    val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message string in lastBadHtml; all other codes are
    // ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      this$0.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onTrackResult(TrackResult paramTrackResult)
  {
    this$0.getTrackInfo2(val$item, paramTrackResult);
  }
}
