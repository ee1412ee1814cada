/*
 * Removes dialog 3 from the radio activity and shows a long toast saying that track info could not
 * be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Radio192213 radio;

  TrackInfoErrorTask(Radio192213 app) {
    this.radio = app;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
