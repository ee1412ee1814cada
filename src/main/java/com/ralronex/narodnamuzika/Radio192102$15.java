/*
 * Listener that binds a Radio192102 to one AudioItem lookup; results are passed to access$2900
 * with that item, and only error codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192102$15 implements TrackLookup.TrackListener {
  final Radio192102 outer;
  final AudioItem val$item;
  
  Radio192102$15(Radio192102 radio192102, AudioItem audioitem) {
    outer = radio192102;
    val$item = audioitem;
  }
  
  @Override
  public final void onResult(TrackResult trackresult) { Radio192102.access$2900(outer, val$item, trackresult); }

  @Override
  public final void onError(String badHtml, int error) {
    switch (error) {
      case -3:
      case -1:
        outer.lastBadHtml = badHtml;
        break;
      default: break;
    }
  }
}
