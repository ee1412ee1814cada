/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained, using radio
 * as the Context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192095$18 implements Runnable
{
   final Radio192095 radio;
 
   Radio192095$18(Radio192095 radio)
   {
      super();
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
