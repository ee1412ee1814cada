/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192059$18 implements Runnable {
	final Radio192059 radio;
	
	Radio192059$18(final Radio192059 outer) {
		this.radio = outer;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);  
        Toast.makeText(
            radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
