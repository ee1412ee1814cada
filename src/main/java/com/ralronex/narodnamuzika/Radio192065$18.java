/*
 * Removes dialog 3 and shows a long Toast saying that track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192065$18 implements Runnable {
	final  Radio192065 this$0;
	
	Radio192065$18(Radio192065 radio192065) {
        this$0 = radio192065;
    }

    @Override
    public final void run() {
    	this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
