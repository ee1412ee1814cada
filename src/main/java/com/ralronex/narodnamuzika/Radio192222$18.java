/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

  final class Radio192222$18 implements Runnable {
     final Radio192222 this$0;
     
     Radio192222$18(Radio192222 radio192222) {
        this$0 = radio192222;
     }
     
     @Override
     public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
  }
