/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192139$18 implements Runnable {
	final Radio192139 radio;

	Radio192139$18(Radio192139 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
