/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio192092 radio;

	TrackInfoErrorRunnable(Radio192092 radio192092) {
		radio = radio192092;
	}

	@Override
	public void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
