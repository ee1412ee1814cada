/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192025$18 implements Runnable {
      final Radio192025 radio;

      Radio192025$18(Radio192025 radio) {
         this.radio = radio;
      }

      @Override
      public final void run() {
         radio.removeDialog(3);
         // Duration 1 is Toast.LENGTH_LONG.
         Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
      }
   }
