/*
 * Runnable that closes dialog 3 and shows a toast from the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192112$18 implements Runnable {
	final Radio192112 radio;

	Radio192112$18(Radio192112 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
