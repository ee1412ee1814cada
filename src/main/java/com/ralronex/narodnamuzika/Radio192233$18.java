/*
 * Removes dialog 3 and shows a toast saying that track info could not be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192233$18 implements Runnable {
	final Radio192233 outer;

	Radio192233$18( Radio192233 radio ) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, 1 ).show();
	}
}
