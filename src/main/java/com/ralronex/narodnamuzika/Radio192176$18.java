package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192176$18 implements Runnable {
	final Radio192176 outer;

	Radio192176$18(Radio192176 param) {
		this.outer = param;
	}

	@Override
	public final void run() {
		// Dismiss and remove the progress dialog
		this.outer.removeDialog(3);
		// Unable to get info
		// Tell the user
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
