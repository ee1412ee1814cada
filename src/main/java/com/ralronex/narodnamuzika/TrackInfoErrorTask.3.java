/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio192078 radio;

	TrackInfoErrorTask(Radio192078 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dialog 3: progress
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
