/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192220$18 implements Runnable {

    final Radio192220 activity;

    Radio192220$18(final Radio192220 _activity) {
        activity = _activity;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
