/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the radio
 * as the toast's context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192036$18 implements Runnable {

  final Radio192036 radio;
  
  Radio192036$18(Radio192036 radio0) {
    radio = radio0;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast
      .makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();       
  }
  
}
