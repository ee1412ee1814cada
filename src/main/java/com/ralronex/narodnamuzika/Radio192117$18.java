/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192117$18 implements Runnable {
	final Radio192117 owner;
	
	Radio192117$18(Radio192117 _owner) {
		owner = _owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
