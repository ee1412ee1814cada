/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192105$18 implements Runnable {
	final Radio192105 radio;

	Radio192105$18(Radio192105 paramRadio192105) {
		this.radio = paramRadio192105;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
