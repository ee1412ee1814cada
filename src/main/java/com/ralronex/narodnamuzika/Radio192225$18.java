/*
 * A runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192225$18 implements Runnable {
  
  Radio192225$18(Radio192225 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    return;
  }
 
  final Radio192225 radio;
}
