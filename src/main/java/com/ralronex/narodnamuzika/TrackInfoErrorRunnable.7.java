/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio192144  activity;

  TrackInfoErrorRunnable(Radio192144 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
