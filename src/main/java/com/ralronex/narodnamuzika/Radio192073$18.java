/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192073$18 implements Runnable {
	final Radio192073 radio;
	Radio192073$18(Radio192073 radio2) {
		radio = radio2;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
