/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192130$18 implements Runnable {
	final Radio192130 owner;
	
	Radio192130$18(Radio192130 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
