/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as context.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

	final class Radio192164$18 implements Runnable {
		final Radio192164 radio;
		
		Radio192164$18(Radio192164 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
