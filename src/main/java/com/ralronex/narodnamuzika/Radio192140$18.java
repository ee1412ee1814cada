/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192140$18 implements java.lang.Runnable
{
  final Radio192140 radio;

  Radio192140$18(Radio192140 paramRadio)
  {
    this.radio = paramRadio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
