/*
 * Forwards a track resolution result for the captured item to Radio192101 via access$2900; on
 * error codes -3 or -1 it stores the given url in the radio's lastHtml, and it ignores -2 and all
 * other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192101$15 implements TrackResolver.ResultListener {
  final Radio192101 radio;
  final AudioItem item;
  
  Radio192101$15(final Radio192101 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(TrackResult result) {
    Radio192101.access$2900(radio, item, result);
  }

  @Override
  public final void onResolveError(String url, int status) {
    switch (status) {
      case -3:
      case -1:
        radio.lastHtml = url;
        break;
      case -2: default:
        break;
    }
  }
}
