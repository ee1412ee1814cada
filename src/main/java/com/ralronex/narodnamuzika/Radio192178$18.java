/*
 * Runnable that closes the activity's loading dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192178$18 implements Runnable {
	final Radio192178 activity;

	Radio192178$18(Radio192178 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// close the loading dialog
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
