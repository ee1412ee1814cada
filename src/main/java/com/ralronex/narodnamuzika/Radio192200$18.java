/*
 * Closes dialog 3 on the radio and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192200$18 implements Runnable { 

final Radio192200 radio;
	Radio192200$18(Radio192200 radio2) {
		radio = radio2;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
