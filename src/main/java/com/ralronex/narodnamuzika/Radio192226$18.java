/*
 * Removes dialog 3 on the owning Radio192226 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192226$18 implements Runnable {

	final Radio192226 outer;

	Radio192226$18(Radio192226 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
