/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

/*package*/ final class Radio192174$18 implements Runnable {
	final Radio192174 radio;

	/*package*/ Radio192174$18( final Radio192174 radio ) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
