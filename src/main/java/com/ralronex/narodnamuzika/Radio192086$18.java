/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast of duration 1,
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192086$18
  implements Runnable
{
  final Radio192086 this$0;

  Radio192086$18(Radio192086 paramRadio192086)
  {
    this.this$0 = paramRadio192086;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
