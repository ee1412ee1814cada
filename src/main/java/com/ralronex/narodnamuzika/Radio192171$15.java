/*
 * Receives stream track results for one AudioItem on behalf of a Radio192171. Results go to its
 * showTrackInfo, an error message with code -3 or -1 is kept in its lastBadHtml, and other codes
 * are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192171$15 implements StreamInfoTask.TrackListener {
  final Radio192171 radio;
  final AudioItem item;

  Radio192171$15(Radio192171 paramRadio192171, AudioItem paramAudioItem) {
    this.radio = paramRadio192171;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackResult(TrackResult paramTrackResult) {
    this.radio.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    switch (paramInt) {
    case -3:
    case -1:
      this.radio.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
