/*
 * Passes a resolved track result and its item on to Radio192120 through access$2900. On an error
 * with code -1 or -3 it stores the message in the radio's lastBadHtml. Code -2 and every other
 * code are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192120$15
  implements StreamInfoTask.ResultListener
{
  final Radio192120 radio;
  final AudioItem item;

  Radio192120$15(Radio192120 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackResult result)
  {
    Radio192120.access$2900(this.radio, this.item, result);
  }

  @Override
  public final void onErrorMessage(String message, int code)
  {
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = message;
  }
}
