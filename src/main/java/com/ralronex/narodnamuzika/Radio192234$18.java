package com.ralronex.narodnamuzika;

import android.widget.Toast;

// Reports that the track info could not be retrieved.
final class Radio192234$18 implements Runnable {
  final Radio192234 activity;

  Radio192234$18(Radio192234 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast so it does not stay on screen after the failure.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
