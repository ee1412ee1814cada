/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192204$18 implements Runnable {
	final Radio192204 outer;
	Radio192204$18(Radio192204 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
