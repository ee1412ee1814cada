/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer object as the context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192207$18 implements Runnable {
	final Radio192207 outer;

	Radio192207$18(Radio192207 radio192207) {
		outer = radio192207;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
