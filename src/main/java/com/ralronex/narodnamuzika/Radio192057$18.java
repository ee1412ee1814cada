/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the owner
 * as context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192057$18 implements Runnable {
	private final Radio192057 outer;
	
	Radio192057$18(final Radio192057 owner) {
		this.outer = owner;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
