/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192052$18 implements Runnable {
	final Radio192052 radio;
	Radio192052$18(Radio192052 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
	}
}
