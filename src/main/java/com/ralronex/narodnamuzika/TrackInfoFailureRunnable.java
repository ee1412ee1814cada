/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio192089 owner;
	
	TrackInfoFailureRunnable(Radio192089 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
