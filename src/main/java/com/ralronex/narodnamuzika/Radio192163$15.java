/*
 * Receives the outcome of a stream info lookup for one track. A result is handed to the outer
 * activity together with that track; a failure with code -3 or -1 keeps the returned string in
 * lastBadHtml, and other codes are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192163$15 implements StreamInfoTask.ResultListener {
  final Radio192163 this$0;
  
  final AudioItem val$track;
  
  Radio192163$15(Radio192163 paramRadio192163, AudioItem paramAudioItem) {
    this.this$0 = paramRadio192163;
    this.val$track = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult) { Radio192163.access$2900(this.this$0, this.val$track, paramTrackResult); }
  
  @Override
  public final void onFailure(String paramString, int paramInt) {
    switch (paramInt) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    this.this$0.lastBadHtml = paramString;
  }
}
