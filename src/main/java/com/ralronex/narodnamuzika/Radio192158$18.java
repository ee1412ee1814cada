/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message. No other
 * state changes.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192158$18 implements Runnable
{
	final Radio192158 radio;
	
	Radio192158$18(final Radio192158 this$0) {
		this.radio = this$0;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
