/*
 * Track listener tied to one radio and audio item: a result is passed to the radio's showTrackInfo
 * for that item, and the response HTML is stored in lastBadHtml only for error codes -1 and -3.
 */
package com.ralronex.narodnamuzika;

final class Radio192036$15 implements StreamInfoTask.TrackListener {

  final Radio192036 radio;
  final AudioItem item;
  
  Radio192036$15(Radio192036 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResult(TrackResult trackResult) {
    radio.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onTrackError(String html_, int err) {
    // keep the response for these two error codes
    switch (err) {
    case -3:
    case -1:
      radio.lastBadHtml = html_;
      break;
    default:
      break;
    }
  }
  
}
