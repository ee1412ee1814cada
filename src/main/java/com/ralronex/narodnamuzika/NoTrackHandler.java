/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class NoTrackHandler implements Runnable {

	final Radio192196 activity;

	NoTrackHandler(Radio192196 aActivity) {
		activity = aActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}

}
