/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * radio activity as the context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192124$18 implements Runnable {
	final Radio192124 radio;

	Radio192124$18(final Radio192124 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
