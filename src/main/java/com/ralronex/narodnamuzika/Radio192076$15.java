/*
 * Passes a stream-info result for the captured item to Radio192076.access$2900; on failure it
 * keeps the HTML in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.ralronex.narodnamuzika;

final class Radio192076$15 implements StreamInfoTask.ResultListener {
  final Radio192076 this$0;
  
  final AudioItem val$item;
  
  Radio192076$15(Radio192076 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onResult(TrackResult result) {
    Radio192076.access$2900(this.this$0, this.val$item, result);
  }
  
  @Override
  public final void onFailure(String html, int code) {
    switch (code) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
