/*
 * Dismisses dialog 3 and shows a long toast telling the user that track info could not be
 * retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192138$18 implements Runnable {
	final Radio192138 radio;

	Radio192138$18(Radio192138 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
