/*
 * Removes dialog 3 on the radio screen and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192118$18
implements Runnable
{
  Radio192118$18(Radio192118 radio) {
	  this.radio=radio;
  }

  final Radio192118 radio;
  
  public final void run() {
    radio.removeDialog(3);
   
	  Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
