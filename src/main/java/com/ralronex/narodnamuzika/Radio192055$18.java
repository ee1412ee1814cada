/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192055$18 implements Runnable {
	final Radio192055 radio;
	
	Radio192055$18(Radio192055 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
