/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192076$18 implements Runnable {
   final Radio192076 this$0;
 
   Radio192076$18(Radio192076 this$0)
   {
     this.this$0 = this$0;
   }
 
   @Override
   public final void run() {
	 this.this$0.removeDialog(3);
	 Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
 }
