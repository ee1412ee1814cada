/*
 * Closes the host's dialog 3 and shows the unable_to_get_track_info string resource as a long
 * Toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192045$18 implements Runnable {
	Radio192045$18(Radio192045 radio) {
		this.host = radio;
	}

	final Radio192045 host;

	@Override
	public final void run() {
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
