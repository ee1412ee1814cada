/*
 * A Runnable that removes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192201ErrorRunnable implements Runnable {

	final Radio192201 owner;

	Radio192201ErrorRunnable(final Radio192201 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
