/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio192228 radio;
	
	TrackInfoErrorRunnable(Radio192228 r) {
		radio = r;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
