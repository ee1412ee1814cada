/*
 * Runnable that removes dialog 3, then shows the unable_to_get_track_info string in a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192038$18 implements Runnable {
	final Radio192038 radio;

	Radio192038$18(final Radio192038 context) {
		radio = context;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
