/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the radio
 * as context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192044$18 implements Runnable {

	/*package*/ final Radio192044 radio;
	/*package*/ Radio192044$18(
		Radio192044 radio
	) {
		super();
		
		this.radio = radio;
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
