/*
 * Forwards a stream-info track result for one audio item to the radio screen, and keeps the
 * returned HTML only for error codes -3 and -1.
 */
package com.ralronex.narodnamuzika;

final class Radio192160$15
  implements StreamInfoTask.TrackListener
{
  final Radio192160 radio;
  final AudioItem item;

  Radio192160$15(Radio192160 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResult(TrackResult result)
  {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Codes 0, -2, 1 and any others fall into the return; only -3 and -1 fall through to store the
    // HTML.
    switch (code)
    {
    case 0:
    case -2:
    case 1:
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = html;
  }
}
