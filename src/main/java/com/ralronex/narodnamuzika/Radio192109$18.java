/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192109$18 implements Runnable {
	final Radio192109 radio;

	Radio192109$18(Radio192109 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
