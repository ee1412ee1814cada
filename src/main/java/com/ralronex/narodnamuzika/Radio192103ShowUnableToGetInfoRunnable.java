/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be got.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192103ShowUnableToGetInfoRunnable implements Runnable {
	final Radio192103 radio;
	Radio192103ShowUnableToGetInfoRunnable(Radio192103 _radio) {
		radio = _radio;
	}

	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
