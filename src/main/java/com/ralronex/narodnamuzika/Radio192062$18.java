/*
 * Removes dialog 3 and shows a long toast telling the user that track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192062$18 implements Runnable {
	final Radio192062 radio;
	Radio192062$18(Radio192062 radio) { this.radio = radio; };
	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
