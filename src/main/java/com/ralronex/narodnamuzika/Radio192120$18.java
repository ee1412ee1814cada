/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message. Duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192120$18
  implements Runnable
{
  final Radio192120 radio;

  Radio192120$18(Radio192120 radio)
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
