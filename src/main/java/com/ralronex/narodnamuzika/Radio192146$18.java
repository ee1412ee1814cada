/*
 * Removes dialog 3 and shows a toast saying track info could not be got; the 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192146$18 implements Runnable {

	final Radio192146 owner;

	Radio192146$18(Radio192146 radio192146) {
		owner = radio192146;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
