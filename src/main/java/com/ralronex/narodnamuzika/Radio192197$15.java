/*
 * Forwards a lookup result for one AudioItem to Radio192197; on error codes -3 or -1 it keeps the
 * returned html in lastBadHtml, and ignores other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192197$15
  implements TrackLookup.ResultListener
{
  final Radio192197 radio;
  final AudioItem item;

  Radio192197$15(Radio192197 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult)
  {
    Radio192197.access$2900(this.radio, this.item, trackResult);
  }

  @Override
  public final void onError(String html, int code)
  {
    // keep the response of a failed lookup
    switch (code)
    {
    case -3:
    case -1:
      this.radio.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
