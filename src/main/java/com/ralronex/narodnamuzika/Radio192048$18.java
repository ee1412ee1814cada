/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1,
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192048$18 implements Runnable
{
  final Radio192048 this$0;

  Radio192048$18(Radio192048 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
