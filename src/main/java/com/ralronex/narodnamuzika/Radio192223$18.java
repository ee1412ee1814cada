package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Radio192223$18 implements Runnable {
	final Radio192223 owner;

	Radio192223$18(Radio192223 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
