/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192143$18
  implements Runnable
{
  final Radio192143 this$0;

  Radio192143$18(Radio192143 paramRadio192143)
  {
    this$0 = paramRadio192143;
  }

  @Override
public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
