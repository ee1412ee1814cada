/*
 * Relays a stream info lookup for one captured audio item back to its Radio192140: results go to
 * access$2900, and some error text is kept.
 */
package com.ralronex.narodnamuzika;

final class Radio192140$15 implements StreamInfoTask.ResultListener
{
  final Radio192140 radio;

  final AudioItem val$item;

  Radio192140$15(Radio192140 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    Radio192140.access$2900(this.radio, this.val$item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt) {
    // Only codes -3 and -1 store the error string; any other code is dropped.
    case -3:
    case -1:
      this.radio.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
