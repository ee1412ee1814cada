/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192206$18 implements Runnable {
	
	final Radio192206	this$0;
	
	
	Radio192206$18(Radio192206 radio) {
		
		this$0 = radio;
	
	}
	
	
	@Override
	public final void	run() {
		
		this$0.removeDialog(3);
		
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}	// run()
	
}	// Radio192206$18
