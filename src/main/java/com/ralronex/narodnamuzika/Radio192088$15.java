/*
 * Passes stream info for one audio item to the owner's showTrackInfo; for error codes -3 and -1 it
 * keeps the returned HTML in lastHtml, and it ignores any other code.
 */
package com.ralronex.narodnamuzika;

final class Radio192088$15 implements StreamInfoTask.ResultListener
{
  final Radio192088 radio;
  final AudioItem item;

  Radio192088$15(Radio192088 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackResult result)
  {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onTrackError(String html, int code)
  {
    switch(code)
    {
    case -3:
    case -1:
      this.radio.lastHtml = html;
      break;
    default:
      break;
    }
  }
}
