/*
 * Receives a stream lookup outcome for one captured audio item: a result is passed with the item
 * to Radio192048.access$2900, and for error codes -3 and -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192048$15
  implements StreamInfoTask.ResultListener
{
  final Radio192048 this$0;
  final AudioItem val$item;

  Radio192048$15(Radio192048 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    Radio192048.access$2900(this.this$0, this.val$item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
