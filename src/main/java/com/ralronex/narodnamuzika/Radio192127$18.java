/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the given Radio192127 instance.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192127$18 implements Runnable {
  final Radio192127 radio;
  
  Radio192127$18(final Radio192127 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
