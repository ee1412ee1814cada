/*
 * Receives the result of a track lookup for one AudioItem on behalf of a Radio192049. It keeps the
 * raw response text in lastBadHtml for result codes -3 and -1, and passes the parsed result to
 * showTrackInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192049$15
  implements TrackLookup.ResultListener
{
  final Radio192049 radio;
  final AudioItem item;

  Radio192049$15(Radio192049 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onRawResponse(String html, int code)
  {
    // Keep the raw response only for the failing result codes
    switch (code)
    {
    case -2:
    default:
      return;
    // Codes -3 and -1 leave the switch and store the html. Code -2 and all other codes return
    // without storing it.
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = html;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    Radio192049.showTrackInfo(this.radio, this.item, result);
  }
}
