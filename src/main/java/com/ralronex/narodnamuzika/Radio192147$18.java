/*
 * Runnable bound to a Radio192147 that closes dialog 3 and shows the unable-to-get-track-info
 * message as a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192147$18 implements Runnable
{
  final Radio192147 radio;

  Radio192147$18(Radio192147 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
