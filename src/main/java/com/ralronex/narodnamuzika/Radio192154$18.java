/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192154$18 implements Runnable {

	final Radio192154 radio;
	
	Radio192154$18(
			Radio192154 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// close the progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
