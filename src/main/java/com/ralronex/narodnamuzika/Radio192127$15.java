/*
 * Relays a track resolver's outcome to its Radio192127 instance: a resolved result goes to
 * showTrackInfo with the audio item, a message with status -3 or -1 is stored in lastBadHtml, and
 * other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192127$15 implements TrackResolver.ResultListener {
  final Radio192127 radio;
  final AudioItem item;
  
  Radio192127$15(final Radio192127 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackResolved(final TrackResult result) {
    Radio192127.showTrackInfo(radio, item, result);
  }
  
  @Override
  public final void onStatusChanged(final String msg, final int result) {
    switch (result) {
    case -3:
    case -1:
      radio.lastBadHtml = msg;
      break;
    }
  }
}
