/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   
   final Radio192051     radio;
   
   TrackInfoErrorRunnable(Radio192051 radio) {
      this.radio = radio;
   }
   
   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      
   }
   
}
