/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192043$18 implements Runnable {
	final Radio192043 owner;

	Radio192043$18(Radio192043 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
