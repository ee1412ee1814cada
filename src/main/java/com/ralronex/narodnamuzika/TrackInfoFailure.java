/*
 * A Runnable that removes dialog 3 from the radio screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	private final Radio192231 radio;

	TrackInfoFailure( Radio192231 radio) {
		this.radio = radio;
	}
	
	public final void run() {
		radio.removeDialog( 3);
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
