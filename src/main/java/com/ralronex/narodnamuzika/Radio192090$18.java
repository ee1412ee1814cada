/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, passing 1 as its
 * duration.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192090$18 implements Runnable {
    final Radio192090 this$0;
    
    Radio192090$18(Radio192090 radio){
	this.this$0=radio;
    }
    
    @Override
    public final void run(){
	this.this$0.removeDialog(3);
        Toast.makeText(this.this$0,R.string.unable_to_get_track_info,1).show();
    }
}
