/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on radio.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192157$18 implements Runnable { 
	final Radio192157 radio;
	Radio192157$18(final Radio192157 radio0) {
		radio = radio0;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();	
	}
}
