/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, using the radio
 * as its context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192137TrackInfoErrorRunnable implements
		Runnable {
	final Radio192137 radio;
	Radio192137TrackInfoErrorRunnable(Radio192137 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
