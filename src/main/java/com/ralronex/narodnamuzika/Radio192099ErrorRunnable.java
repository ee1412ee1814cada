/*
 * Runnable that, when run, removes dialog 3 on the held Radio192099 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192099ErrorRunnable implements Runnable {
	final Radio192099 radio;

	Radio192099ErrorRunnable(Radio192099 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
