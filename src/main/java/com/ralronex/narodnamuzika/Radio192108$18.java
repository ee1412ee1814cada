/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192108$18 implements Runnable {
	final Radio192108 outer;
	Radio192108$18(Radio192108 radio) {
		outer = radio;
	}
	@Override
	public final void run() {
		// Close the busy dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
			
	}

}
