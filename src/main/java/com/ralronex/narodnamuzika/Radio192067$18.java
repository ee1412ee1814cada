/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string, using the
 * radio as the Context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192067$18 implements Runnable {
	final Radio192067 radio;
	
	Radio192067$18(Radio192067 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
