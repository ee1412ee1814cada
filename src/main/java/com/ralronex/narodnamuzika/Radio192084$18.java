package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that the track info
 * could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio192084 radio;

	TrackInfoErrorRunnable(Radio192084 radio) { 
		this.radio = radio;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// Dialog 3 is closed first so the loading dialog does not stay open behind the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
