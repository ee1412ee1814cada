/*
 * Closes dialog 3 and shows a long toast, with the owner as context, saying that track info could
 * not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192080$18 implements Runnable {
	final Radio192080 owner;

	Radio192080$18(final Radio192080 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
