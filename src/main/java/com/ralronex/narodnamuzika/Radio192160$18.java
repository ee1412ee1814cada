/*
 * Closes dialog 3 and shows a long Toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192160$18
  implements Runnable
{
  final Radio192160 radio;

  Radio192160$18(Radio192160 radio)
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
