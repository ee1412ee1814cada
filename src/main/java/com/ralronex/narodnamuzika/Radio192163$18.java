/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192163$18 implements Runnable {
  final Radio192163 this$0;
  
  Radio192163$18(Radio192163 paramRadio192163) {
    this.this$0 = paramRadio192163;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
